/*
 * Stops magicule and aura regeneration, and from amplifier 1 up it shrinks the maximum pools by a
 * level-based percentage. Current magicule and aura are pulled down to the caps by
 * clampExistenceToCaps. This happens when the effect starts and then every 10 ticks.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Gives poor magicule/aura regeneration and diminishes max pools.
 */
public class JealousEffect extends MobEffect {
    private static final ResourceLocation MAGICULE_REGEN_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "jealous_magicule_regen");
    private static final ResourceLocation AURA_REGEN_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "jealous_aura_regen");
    private static final ResourceLocation MAGICULE_MAX_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "jealous_max_magicule");
    private static final ResourceLocation AURA_MAX_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "jealous_max_aura");

    public JealousEffect() {
        super(MobEffectCategory.HARMFUL, 0x6D1A8A);
        // Nullify magicule and aura regeneration via modifiers.
        addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                MAGICULE_REGEN_ID, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amplifier -> -1.0D);

        // The lambda ignores the level, so at any amplifier the regen multiplier's final value is
        // scaled by 1 + (-1) = 0.
        addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                AURA_REGEN_ID, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amplifier -> -1.0D);

        // At amplifier 0 the max pools are left untouched (a cut of 0).
        addAttributeModifier(TensuraAttributes.MAX_MAGICULE,
                MAGICULE_MAX_ID, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amplifier -> -stuntPercent(amplifier));

        // At amplifier 2 a max aura of 1000 becomes 1000 × (1 - 0.05) = 950; at amplifier 1 it
        // becomes 985.
        addAttributeModifier(TensuraAttributes.MAX_AURA,
                AURA_MAX_ID, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amplifier -> -stuntPercent(amplifier));
    }

    /**
     * The game lowers the caps first, then current magicule and aura are clamped to the new caps.
     */
    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        clampExistenceToCaps(entity);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        clampExistenceToCaps(entity);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Clamping runs when the remaining duration is a multiple of 10, twice a second.
        return duration % 10 == 0;
    }

    /**
     * Amplifier 0 or lower gives 0, amplifier 1 gives 1.5%, and amplifier 2 or higher gives 5%.
     */
    private static double stuntPercent(int amplifier) {
        if (amplifier >= 2) return 0.05D; // 5%
        if (amplifier == 1) return 0.015D; // 1.5%
        return 0D;
    }

    private static void clampExistenceToCaps(LivingEntity entity) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double maxMp = entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        double maxAura = entity.getAttributeValue(TensuraAttributes.MAX_AURA);
        if (ex.getMagicule() > maxMp) ex.setMagicule(maxMp);
        if (ex.getAura() > maxAura) ex.setAura(maxAura);
        // Marked dirty even when neither value changed.
        ex.markDirty();
    }
}
