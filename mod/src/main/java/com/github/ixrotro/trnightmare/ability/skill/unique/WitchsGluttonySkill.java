/*
 * Defines a unique skill with four pressed modes that does no work of its own and hands every
 * effect to WitchsGluttonyHelper. On the server, ticking runs the helper's banquet update each
 * tick, and forgetting the skill ends the banquet. A key press from a server player is dispatched
 * by the current mode to toggleHand, devourName, devourFullCourse or open. The skill cannot be
 * toggled, so presses, ticks and forgetting are its only entry points.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class WitchsGluttonySkill extends Skill {
  public static final int MODE_GRACE_OF_THE_FEAST = 0;
  public static final int MODE_DEVOUR_NAME = 1;
  public static final int MODE_DEVOUR_FULL_COURSE = 2;
  public static final int MODE_STOMACH_OF_SOULS = 3;

  /**
   * This is the mode count used by getModes and by the wraparound in nextMode, so the four MODE_
   * constants must stay within 0..MODES-1.
   */
  private static final int MODES = 4;

  private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/witches_gluttony.png");

  public WitchsGluttonySkill() {
    super(SkillType.UNIQUE);
  }

  @Override
  public ResourceLocation getSkillIcon() {
    return ICON;
  }

  @Override
  public double getDefaultAcquiringMagiculeCost() {
    return 110000.0;
  }

  @Override
  public int getMaxMastery() {
    return 20;
  }

  @Override
  public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
    return false;
  }

  @Override
  public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
    return true;
  }

  @Override
  public int getModes(ManasSkillInstance instance) {
    return MODES;
  }

  @Override
  public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
    // Adding MODES before subtracting keeps the result non-negative, because Java's % keeps the
    // sign of the dividend. Reverse from 0 gives (0+4-1)%4 = 3, and forward from 3 gives 4%4 = 0.
    return reverse ? (mode + MODES - 1) % MODES : (mode + 1) % MODES;
  }

  @Override
  public Component getModeName(ManasSkillInstance instance, int mode) {
    return switch (mode) {
      case MODE_GRACE_OF_THE_FEAST ->
        Component.translatable("trnightmare.skill.mode.witches_gluttony.grace_of_the_feast");
      case MODE_DEVOUR_NAME ->
        Component.translatable("trnightmare.skill.mode.witches_gluttony.devour_name");
      case MODE_DEVOUR_FULL_COURSE ->
        Component.translatable("trnightmare.skill.mode.witches_gluttony.devour_full_course");
      case MODE_STOMACH_OF_SOULS ->
        Component.translatable("trnightmare.skill.mode.witches_gluttony.stomach_of_souls");
      // A mode outside 0..3 gets an empty name instead of throwing.
      default -> Component.empty();
    };
  }

  @Override
  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    if (entity.level().isClientSide()) {
      return;
    }
    WitchsGluttonyHelper.tickBanquet(instance, entity);
  }

  @Override
  public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
    super.onForgetSkill(instance, entity);
    // The parent cleanup runs first, and the banquet is ended only on the server, which is the
    // same side where onTick drives it.
    if (!entity.level().isClientSide()) {
      WitchsGluttonyHelper.endBanquet(instance, entity);
    }
  }

  @Override
  public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    // Non-player entities return here, so only server players ever reach the helper.
    if (!(entity instanceof ServerPlayer player)) {
      return;
    }
    switch (mode) {
      case MODE_GRACE_OF_THE_FEAST -> WitchsGluttonyHelper.toggleHand(instance, player);
      case MODE_DEVOUR_NAME -> WitchsGluttonyHelper.devourName(instance, player, mode);
      case MODE_DEVOUR_FULL_COURSE -> WitchsGluttonyHelper.devourFullCourse(instance, player, mode);
      case MODE_STOMACH_OF_SOULS -> WitchsGluttonyHelper.open(player);
      default -> {
      }
    }
  }

}
