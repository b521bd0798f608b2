/*
 * Harmful effect that blocks healing in two ways. When it starts, it adds a modifier that zeroes
 * the magicule regeneration multiplier. Every 20 ticks of remaining duration, it also strips a
 * fixed set of regeneration effects. onEffectRemoved takes the modifier off by the same id, and
 * hasNecrotic finds the effect through the registry by id.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class NecroticEffect extends TensuraMobEffect {

    /**
     * The add and remove steps share this id. Because the add uses addOrReplace, reapplying the
     * effect updates the single modifier rather than stacking a second one.
     */
    public static final ResourceLocation MAGICULE_REGEN_DEBUFF =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "necrotic_magicule_regen");

    public NecroticEffect() {
        super(MobEffectCategory.HARMFUL, 0x2D0A0A);
    }

    /**
     * The multiplier becomes (1 - 1.0) = 0, so a regeneration multiplier of 1.5 ends at 0.
     */
    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        // -1.0 ADD_MULTIPLIED_TOTAL on the regen multiplier attribute cancels
        // magicule regeneration while the effect lasts.
        AttributeInstance regen = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regen != null) {
            // A permanent modifier is saved with the entity, so it remains until onEffectRemoved
            // removes it by id.
            regen.addOrReplacePermanentModifier(new AttributeModifier(
                    MAGICULE_REGEN_DEBUFF, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        // Strip regeneration effects up front
        stripRegeneration(entity);
    }

    /**
     * Only the attribute modifier is undone; regeneration effects stripped earlier are not
     * restored.
     */
    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        //  Remove the modifier by id
        AttributeInstance regen = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regen != null) {
            regen.removeModifier(MAGICULE_REGEN_DEBUFF);
        }
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // This re-strips any regeneration effect applied since the last check.
        stripRegeneration(entity);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs when the remaining duration is a multiple of 20, about once per second: 100 ticks
        // left runs, 99 does not.
        return duration % 20 == 0;
    }

    //  Remove every known regeneration effect from the entity.
    public static void stripRegeneration(LivingEntity entity) {
        entity.removeEffect(MobEffects.REGENERATION);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
        entity.removeEffect(NightmareMobEffects.SLOWHEAL);
        entity.removeEffect(NightmareMobEffects.GLORIOUS_REGEN);
        entity.removeEffect(NightmareMobEffects.DIVINEREGEN);
    }

    /**
     * This must match the id the effect is registered under, because hasNecrotic resolves the
     * effect through the registry with it.
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "necrotic");

    /**
     * Returns false both when the entity lacks the effect and when no effect is registered under
     * ID.
     */
    public static boolean hasNecrotic(LivingEntity entity) {
        return BuiltInRegistries.MOB_EFFECT.getHolder(ID)
                .filter(entity::hasEffect)
                .isPresent();
    }
}
