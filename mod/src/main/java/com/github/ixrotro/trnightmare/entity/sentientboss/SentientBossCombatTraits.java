/*
 * Gives a boss a permanent +1 on four degradation attributes, skipping any the entity lacks.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Shared combat traits for sentient boss mobs.
 */
public final class SentientBossCombatTraits {

    /**
     * One id shared by all four attributes; each attribute holds its own modifier under it.
     */
    private static final ResourceLocation DEGRADATION_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_degradation");

    private SentientBossCombatTraits() {}

    /** Adds a flat +1 to each degradation attribute the entity has. */
    public static void applyMathematicianStyleDegradation(LivingEntity boss) {
        // Safe to call repeatedly: the fixed id makes each call replace the earlier modifier, so
        // the bonus stays at +1 instead of stacking.
        applyDegradation(boss, TensuraAttributes.RESISTANCE_DEGRADATION);
        applyDegradation(boss, TensuraAttributes.LAW_DEGRADATION);
        applyDegradation(boss, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION);
        applyDegradation(boss, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION);
    }

    private static void applyDegradation(
            LivingEntity boss,
            Holder<Attribute> attribute) {
        AttributeInstance instance = boss.getAttribute(attribute);
        // Entities registered without this attribute are left untouched.
        if (instance == null) {
            return;
        }
        instance.addOrReplacePermanentModifier(
                new AttributeModifier(DEGRADATION_MODIFIER, 1.0, AttributeModifier.Operation.ADD_VALUE));
    }
}
