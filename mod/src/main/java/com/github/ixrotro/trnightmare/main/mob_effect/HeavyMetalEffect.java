/*
 * Grants a transformation buff that adds flat attack damage, armor and knockback resistance
 * through constructor-registered modifiers, and shows black lightning particles on each effect
 * tick. A persistent-data boolean keyed by EP_SYNC links ticking and removal. The first tick sets
 * it and refreshes a player's EP a single time, and removal deletes it so a later application
 * refreshes once more. Removal also recomputes EP and adds ten-minute weakness, fragility and
 * paralysis, and onAttributeRemoved halves a player's magicule and aura.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class HeavyMetalEffect extends TensuraMobEffect implements ITransformation{
    /**
     * A single id is reused for three different attributes. Ids need only be unique per attribute,
     * so there is no clash.
     */
    private static final ResourceLocation HEAVY_METAL = ResourceLocation.fromNamespaceAndPath("trnightmare", "heavy_metal");
    private static final String EP_SYNC = "trnightmare.heavy_metal_ep";

    public HeavyMetalEffect(MobEffectCategory category, int color) {
        super(category, color);

        addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                HEAVY_METAL,
                10,
                AttributeModifier.Operation.ADD_VALUE
        );

        addAttributeModifier(
                Attributes.ARMOR,
                HEAVY_METAL,
                30.1F,
                AttributeModifier.Operation.ADD_VALUE
        );

        addAttributeModifier(
                Attributes.KNOCKBACK_RESISTANCE,
                HEAVY_METAL,
                5_000.1,
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The check-then-set keeps the EP refresh to the first tick of an application. Non-player
        // entities are flagged without a refresh.
        if (!entity.getPersistentData().getBoolean(EP_SYNC)) {
            entity.getPersistentData().putBoolean(EP_SYNC, true);
            if (entity instanceof Player player) {
                TensuraEPCapability.updateEP(player);
            }
        }

        if (!this.failedToActivate(entity, null)){
            TensuraParticleHelper.addParticlesAroundSelf(entity, TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get());
        }

        return true;
    }

    public void onAttributeRemoved(LivingEntity entity, MobEffectInstance instance) {
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // The pools are halved before the sync. For example, 800 magicule and 300 aura end
                // as 400 and 150.
                cap.setMagicule(cap.getMagicule() / 2.0);
                cap.setAura(cap.getAura() / 2.0);
                TensuraPlayerCapability.sync(player);
            });
        }
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        // Removing the flag first lets the next application's first tick run the EP refresh again.
        entity.getPersistentData().remove(EP_SYNC);
        TensuraEPCapability.updateEP(entity);

        // Each penalty lasts 12000 ticks (ten minutes) at amplifier 1, which is level II. The
        // false flags make it non-ambient with no visible particles.
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 12000, 1, false, false));
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The tick fires when the remaining duration divides evenly by 10. For example, from 100
        // it fires at 100, 90, 80 and so on.
        return duration % 10 == 0;
    }
}
