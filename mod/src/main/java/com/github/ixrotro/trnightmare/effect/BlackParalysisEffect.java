/*
 * Defines a harmful effect that slows movement, attack speed and block breaking and weakens armor
 * through attribute modifiers. At amplifier 1 or higher, it also cancels sprinting once per
 * second. The Abnormal Condition Resistance skill lowers the effective amplifier by one for that
 * sprint check. At amplifier 0 the effect never ticks and only the modifiers apply.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class BlackParalysisEffect extends TensuraMobEffect {
    private static final ResourceLocation BLACK_PARALYSIS_SPEED = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "black_paralysis_speed"
    );

    private static final ResourceLocation BLACK_PARALYSIS_ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "black_paralysis_attack_speed"
    );

    private static final ResourceLocation BLACK_PARALYSIS_ARMOR = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "black_paralysis_armor"
    );

    private static final ResourceLocation BLACK_PARALYSIS_MINING = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "black_paralysis_mining"
    );

    public BlackParalysisEffect(MobEffectCategory category, int color) {
        super(category, color);
        // ADD_MULTIPLIED_TOTAL with -0.3 multiplies the final value by 0.7, so a movement speed of
        // 0.1 becomes 0.07.
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, BLACK_PARALYSIS_SPEED, -0.3f,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ATTACK_SPEED, BLACK_PARALYSIS_ATTACK_SPEED, -0.2f,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ARMOR, BLACK_PARALYSIS_ARMOR, -0.2f,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // This is a flat reduction of block break speed, unlike the three multiplied penalties
        // above.
        this.addAttributeModifier(Attributes.BLOCK_BREAK_SPEED, BLACK_PARALYSIS_MINING, -0.3f,
                AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Short-circuiting means the amplifier is decremented only when the resistance skill is
        // toggled. With resistance, amplifier 1 becomes 0, so the sprint check below does nothing;
        // amplifier 2 becomes 1 and still cancels sprinting.
        if (SkillUtils.isSkillToggled(entity, ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get()) && --amplifier < 0)
            return true;
        // This uses the amplifier possibly reduced above.
        if (entity.isSprinting() && amplifier >= 1) entity.setSprinting(false);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The effect ticks once every 20 ticks, and only at amplifier 1 or higher.
        return duration % 20 == 0 && amplifier >= 1;
    }
}
