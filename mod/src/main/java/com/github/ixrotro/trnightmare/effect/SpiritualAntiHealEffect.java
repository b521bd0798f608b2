package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.awt.Color;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Blocks the victim's SHP regeneration and keeps the SHP pool from recovering while active.
 *
 * Implementation: a {@link TensuraAttributes#SPIRITUAL_HEALTH_REGENERATION} modifier multiplying by
 * {@code -1} (-100%) removes regeneration while the effect is active. {@link #applyEffectTick} records
 * the lowest SHP seen as a cap and clamps any rise above it back down.
 */
public class SpiritualAntiHealEffect extends TensuraMobEffect {

    private static final ResourceLocation REGEN_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "spiritual_anti_heal");

    /** Weak-keyed SHP cap per entity; entries free themselves with the entity. */
    private static final Map<LivingEntity, Double> SHP_CAP = new WeakHashMap<>();

    public SpiritualAntiHealEffect() {
        super(MobEffectCategory.HARMFUL, new Color(255, 128, 0).getRGB());
        // ADD_MULTIPLIED_TOTAL with -1 multiplies the final value by 0. For example, regeneration
        // of 5 becomes 5 × (1 − 1) = 0, whatever other modifiers apply.
        addAttributeModifier(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, REGEN_MODIFIER,
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        super.onEffectStarted(entity, amplifier);
        if(!entity.level().isClientSide()) {
            // The cap starts at the SHP held when the effect begins. Entries are only stored
            // server-side.
            SHP_CAP.put(entity, TensuraStorages.getExistenceFrom(entity).getSpiritualHealth());
        }
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Checks every tick, so any rise is clamped within one tick.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if(entity.level().isClientSide()) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double current = existence.getSpiritualHealth();
        Double cap = SHP_CAP.get(entity);
        // With no stored cap, the current SHP becomes the cap.
        if(cap != null && current > cap) {
            existence.setSpiritualHealth(cap); // clamp any rise back to the cap
            existence.markDirty();
            return true;
        }
        SHP_CAP.put(entity, current); // SHP held or dropped: the cap follows it down
        return true;
    }

    @Override
    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        // Dropping the entry makes a later application start from a fresh cap.
        SHP_CAP.remove(entity);
    }
}
