/*
 * Implements an intrinsic skill that changes the holder's size through a single scale attribute
 * modifier, and it can be learned only once the shrink skill is mastered. On a server-side key
 * press, onPressed picks a target scale from the mode and the sneak state. It then compares that
 * target with the scale remembered in the instance tag and either removes the modifier or replaces
 * it with one sized so the final scale equals the target. The tag entry and the modifier are set
 * and cleared together, and refreshDimensions follows each change so the hitbox matches the new
 * size.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class SizeCondenseSkill extends Skill {
    /**
     * Identifier of the one scale modifier this skill owns; every add, lookup and removal goes
     * through it, so reapplying replaces the old modifier instead of stacking a second one.
     */
    private static final ResourceLocation SIZE_CONDENSE = ResourceLocation.fromNamespaceAndPath("trnightmare", "size_condense");
    private static final ResourceLocation SHRINK_MAGIC_ID = ResourceLocation.fromNamespaceAndPath("tensura", "shrink");
    /**
     * Tag key holding the target scale last applied, read back on the next press to tell whether
     * that press should release the size.
     */
    private static final String ACTIVE_SCALE = "SizeCondenseScale";
    private static final double NORMAL_PLAYER_SCALE = 1.0;
    private static final double SMALL_PLAYER_SCALE = 0.75;
    /**
     * Two scales closer than this count as the same target when deciding whether a press releases.
     */
    private static final double SCALE_EPSILON = 0.01;

    public SizeCondenseSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Requires the shrink skill to be present and mastered; an entity without that skill gets
        // false from orElse.
        if (!super.canLearnSkill(instance, entity)) return false;
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(SHRINK_MAGIC_ID)
                .map(inst -> inst.isMastered(entity))
                .orElse(false);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Refuses an entity that has already learned this skill; otherwise the learning rules
        // above decide.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .toList()
                .contains(this)) return false;
        return canLearnSkill(null, entity);
    }

    @Override
    public net.minecraft.resources.ResourceLocation getSkillIcon() {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/size_condense.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {

        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Two modes that alternate 0, 1, 0.
        return reverse ? (mode + 1) % 2 : (mode + 1) % 2;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {

        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(mode == 1
                ? "trnightmare.skill.mode.size_condense.small"
                : "trnightmare.skill.mode.size_condense.normal");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
        if (scale == null) return;

        // Sneaking selects the mode's scale (mode 1 gives 0.75, any other mode 1.0); a plain press
        // always targets 1.0.
        double targetScale = entity.isShiftKeyDown() ? scaleForMode(mode) : NORMAL_PLAYER_SCALE;
        // An absent key reads as 0, which never matches a target of 0.75 or 1.0.
        double activeScale = instance.getOrCreateTag().getDouble(ACTIVE_SCALE);
        boolean sameScaleActive = scale.getModifier(SIZE_CONDENSE) != null
                && Math.abs(activeScale - targetScale) <= SCALE_EPSILON;

        // Removed before the attribute is read below, so baseScale excludes this skill's own
        // earlier multiplier.
        scale.removeModifier(SIZE_CONDENSE);

        // Pressing again for the scale already applied releases it: the modifier stays removed and
        // the stored scale is cleared.
        if (sameScaleActive) {
            instance.getOrCreateTag().remove(ACTIVE_SCALE);
            instance.markDirty();
            entity.refreshDimensions();
            display(entity, Component.translatable("trnightmare.skill.size_condense.released")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // Multiplier that brings the unmodified scale to the target scale
        double baseScale = Math.max(0.05, entity.getAttributeValue(Attributes.SCALE));
        // With base 1.0 and target 0.75 the amount is -0.25, and ADD_MULTIPLIED_TOTAL multiplies
        // the total by 1 + amount = 0.75. With base 1.5 from other modifiers it is -0.5, giving
        // 1.5 × 0.5 = 0.75. The 0.05 floor keeps the division away from zero.
        double modifierAmount = (targetScale / baseScale) - 1.0;

        scale.addOrReplacePermanentModifier(new AttributeModifier(
                SIZE_CONDENSE,
                modifierAmount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
        instance.getOrCreateTag().putDouble(ACTIVE_SCALE, targetScale);
        instance.markDirty();
        entity.refreshDimensions();
        // Mastery is earned only when a size is applied, never on release.
        addMasteryPoint(instance, entity);
        display(entity, Component.translatable("trnightmare.skill.size_condense.condensed", percent(targetScale))
                .withStyle(targetScale < NORMAL_PLAYER_SCALE ? ChatFormatting.AQUA : ChatFormatting.GREEN));
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Drops the modifier so a forgotten skill leaves no lasting size change.
        removeCondense(entity);
    }

    private static double scaleForMode(int mode) {
        return mode == 1 ? SMALL_PLAYER_SCALE : NORMAL_PLAYER_SCALE;
    }

    private static int percent(double scale) {
        // Whole percentage for the message, e.g. 0.75 becomes 75.
        return (int) Math.round(scale * 100.0);
    }

    private static void display(LivingEntity entity, Component component) {
        if (entity instanceof Player player) {
            // The true flag shows the text on the action bar; non-player entities get no message.
            player.displayClientMessage(component, true);
        }
    }

    private static void removeCondense(LivingEntity entity) {
        AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
        // Dimensions are refreshed only when a modifier was actually removed.
        if (scale != null && scale.getModifier(SIZE_CONDENSE) != null) {
            scale.removeModifier(SIZE_CONDENSE);
            entity.refreshDimensions();
        }
    }
}
