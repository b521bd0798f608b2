/*
 * Applies movement, attack speed, armor and block break speed penalties, and once per second makes
 * holders at amplifier 1 or higher stop sprinting. When abnormal condition resistance is toggled,
 * the sprint check works with the amplifier lowered by one.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class BlackParalysisEffect extends TensuraMobEffect {

    private static final ResourceLocation BLACK_PARALYSIS_SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "black_paralysis_speed");

    private static final ResourceLocation BLACK_PARALYSIS_ATTACK_SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "black_paralysis_attack_speed");

    private static final ResourceLocation BLACK_PARALYSIS_ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "black_paralysis_armor");

    private static final ResourceLocation BLACK_PARALYSIS_MINING =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "black_paralysis_mining");

    public BlackParalysisEffect(MobEffectCategory category, int color) {
        super(category, color);

        // ADD_MULTIPLIED_TOTAL with -0.3 multiplies final speed by 0.7 at level I; the amount
        // scales with amplifier + 1, so level II gives 1 - 0.6 = 0.4.
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED,    BLACK_PARALYSIS_SPEED,        -0.3F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ATTACK_SPEED,      BLACK_PARALYSIS_ATTACK_SPEED, -0.2F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ARMOR,             BLACK_PARALYSIS_ARMOR,        -0.2F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Flat reduction: a block break speed of 1 drops to 0.7 at level I.
        this.addAttributeModifier(Attributes.BLOCK_BREAK_SPEED, BLACK_PARALYSIS_MINING,       -0.3F, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The decrement happens only when the skill is toggled, because && short-circuits, and it
        // lowers the amplifier for the rest of this call; only an amplifier 0 call would fall
        // below zero.
        if (SkillUtils.isSkillToggled(entity, ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get()) && --amplifier < 0) {
            return true;
        }

        // Uses the reduced amplifier, so with resistance only level III and above stop sprinting.
        if (entity.isSprinting() && amplifier >= 1) {
            entity.setSprinting(false);
        }

        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Level I (amplifier 0) never reaches applyEffectTick, so it keeps only the attribute
        // penalties.
        return duration % 20 == 0 && amplifier >= 1;
    }
}
