/*
 * Beneficial effect that adds flat luck and raises the critical damage multiplier through two
 * attribute modifiers set up in the constructor. Its tick hooks ask to run every tick, but they do
 * nothing except return true, which keeps the effect in place.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Mood buff.
 *
 * <p>Flat +1 LUCK and +10% critical damage multiplier while active.
 */
public class MoodEffect extends TensuraMobEffect {
    private static final ResourceLocation MOOD_LUCK =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "mood_luck");
    private static final ResourceLocation MOOD_CRIT =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "mood_crit");

    public MoodEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(255, 105, 180).getRGB());
        // ADD_VALUE adds 1 to luck before any multiplier modifiers are applied.
        this.addAttributeModifier(Attributes.LUCK, MOOD_LUCK, 1.0, AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL with 0.1 scales the final multiplier by 1.1, so at amplifier 0 a
        // multiplier of 1.5 becomes 1.65.
        this.addAttributeModifier(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, MOOD_CRIT, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Returning true keeps the effect instead of ending it early; no other per-tick work is done.
     */
    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    /**
     * Requests a tick on every game tick, which has no gameplay result because the tick body is
     * empty.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }
}
