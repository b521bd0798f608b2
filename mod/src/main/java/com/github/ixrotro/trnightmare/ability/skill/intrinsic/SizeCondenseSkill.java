/*
 * Intrinsic that lets an entity with a mastered tensura:shrink skill switch a scale attribute
 * modifier on and off. Both learning gates check that mastery. On the server, a sneaking press
 * aims for the current mode's scale (75% in mode 1, normal in mode 0), and any other press aims
 * for normal size. The press computes a multiplier that lands the final scale on that target and
 * records the target in the instance tag. Pressing again with the same target removes the
 * modifier, and forgetting the skill strips it too.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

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
     * Id of the only modifier this skill places on the scale attribute; replacing or removing by
     * this id keeps at most one of them active.
     */
    private static final ResourceLocation SIZE_CONDENSE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "size_condense");
    private static final ResourceLocation SHRINK_MAGIC_ID =
            ResourceLocation.fromNamespaceAndPath("tensura", "shrink");
    /**
     * Tag key holding the last applied target scale, used to detect a repeat press.
     */
    private static final String ACTIVE_SCALE = "SizeCondenseScale";
    private static final double NORMAL_PLAYER_SCALE = 1.0D;
    private static final double SMALL_PLAYER_SCALE = 0.75D;
    /**
     * Tolerance for comparing the stored and target scales as doubles.
     */
    private static final double SCALE_EPSILON = 0.01D;

    public SizeCondenseSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!super.canLearnSkill(instance, entity)) {
            return false;
        }
        return hasMasteredShrink(entity);
    }

    private static boolean hasMasteredShrink(LivingEntity entity) {
        // False when the entity has no shrink skill or has not mastered it.
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(SHRINK_MAGIC_ID)
                .map(inst -> inst.isMastered(entity))
                .orElse(false);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // An entity that already knows this skill cannot acquire it again, whatever its shrink
        // mastery.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .toList()
                .contains(this)) {
            return false;
        }
        return hasMasteredShrink(entity);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/ability/skill/intrinsic/size_condense.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Both branches cycle 0 → 1 → 0.
        return reverse ? (mode + 1) % 2 : (mode + 1) % 2;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        return net.minecraft.network.chat.Component.translatable(
                mode == 1 ? "trnightmare.skill.mode.size_condense.small"
                        : "trnightmare.skill.mode.size_condense.normal");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Attribute changes and tag writes happen on the server only.
        if (entity.level().isClientSide()) {
            return;
        }
        AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return;
        }
        // A plain press always aims for 1.0, so even in mode 1 it can reset the entity to normal
        // size.
        double targetScale = entity.isShiftKeyDown() ? scaleForMode(mode) : NORMAL_PLAYER_SCALE;
        // A missing key reads as 0.0, which never matches a target of 0.75 or 1.0, so a press with
        // no record never counts as a release.
        double activeScale = instance.getOrCreateTag().getDouble(ACTIVE_SCALE);
        boolean sameScaleActive = scale.getModifier(SIZE_CONDENSE) != null
                && Math.abs(activeScale - targetScale) <= SCALE_EPSILON;
        // Removed before the attribute is read below, so the base value excludes this skill's own
        // modifier.
        scale.removeModifier(SIZE_CONDENSE);
        // Pressing for the same target a second time switches the effect off: the tag entry is
        // cleared and the hitbox refreshed.
        if (sameScaleActive) {
            instance.getOrCreateTag().remove(ACTIVE_SCALE);
            instance.markDirty();
            entity.refreshDimensions();
            display(entity, Component.translatable("trnightmare.skill.size_condense.released")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Clamped to 0.05 so a near-zero scale cannot blow up the division below.
        double baseScale = Math.max(0.05D, entity.getAttributeValue(Attributes.SCALE));
        // ADD_MULTIPLIED_TOTAL multiplies the total by (1 + amount), so the final value is the
        // target. Base 1.0 with target 0.75 gives -0.25. If other effects left the base at 0.5,
        // target 0.75 gives +0.5, and 0.5 × 1.5 = 0.75.
        double modifierAmount = targetScale / baseScale - 1.0D;
        scale.addOrReplacePermanentModifier(
                new AttributeModifier(SIZE_CONDENSE, modifierAmount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
        );
        instance.getOrCreateTag().putDouble(ACTIVE_SCALE, targetScale);
        instance.markDirty();
        // Refreshing makes the hitbox follow the new scale straight away.
        entity.refreshDimensions();
        // Mastery is only awarded when a scale is applied, not when it is released.
        addMasteryPoint(instance, entity);
        display(entity, Component.translatable(
                        "trnightmare.skill.size_condense.condensed", percent(targetScale))
                .withStyle(targetScale < 1.0D ? ChatFormatting.AQUA : ChatFormatting.GREEN));
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        removeCondense(entity);
    }

    private static double scaleForMode(int mode) {
        return mode == 1 ? SMALL_PLAYER_SCALE : NORMAL_PLAYER_SCALE;
    }

    private static int percent(double scale) {
        return (int) Math.round(scale * 100.0D);
    }

    /**
     * Shown as an action-bar message, and only to players.
     */
    private static void display(LivingEntity entity, net.minecraft.network.chat.Component component) {
        if (entity instanceof Player player) {
            player.displayClientMessage(component, true);
        }
    }

    /**
     * Removes only this skill's modifier and does nothing when it is absent.
     */
    private static void removeCondense(LivingEntity entity) {
        AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
        if (scale != null && scale.getModifier(SIZE_CONDENSE) != null) {
            scale.removeModifier(SIZE_CONDENSE);
            entity.refreshDimensions();
        }
    }
}
