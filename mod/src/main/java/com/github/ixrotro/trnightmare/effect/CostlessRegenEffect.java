/*
 * Defines a beneficial healing effect in which shouldApplyEffectTickThisTick lets applyEffectTick
 * run only when the remaining duration is a multiple of 20, and the healing itself happens on the
 * server alone.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * Regeneration that costs nothing: every second the holder heals amplifier + 1 health, unless healing is
 * cancelled.
 */
public class CostlessRegenEffect extends TensuraMobEffect {
    public CostlessRegenEffect() {
        // AWT Color packs RGB 210, 255, 255 into one int, and getRGB also sets the alpha byte to
        // full.
        this(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB());
    }

    public CostlessRegenEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The client side never heals, and an entity already at full health is skipped.
        if (!entity.level().isClientSide() && entity.getHealth() < entity.getMaxHealth() && !SkillUtils.shouldCancelHealing(entity)) {
            // Amplifier 0 heals 1 per run, and amplifier 2 heals 3.
            entity.heal(amplifier + 1);
        }
        return true;
    }
}
