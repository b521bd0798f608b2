/*
 * Puts the seven Accelerator vector modes into one toggleable ultimate skill and routes key input
 * to AcceleratorPowers or AcceleratorRadial by the selected mode. Per-entity state lives in
 * AcceleratorState, which is ticked every tick and cleaned up when the skill is forgotten. A press
 * handles wings, planetary and mind hacking. Holding keeps the radial modes and plasma active, and
 * releasing finishes them. Learning is gated by gamerules, config and full mastery of Accelerator,
 * and automatic evolution goes through UltimateEvolutionHelper.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorPowers;
import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorRadial;
import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorState;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Accelerator Level 5: all seven vector modes (vector control, aerokinesis, transformation, plasma,
 * wings, planetary vector, mind hacking) live in one skill.
 */
public class AcceleratorLevel5Skill extends UltimateSkill implements EveryTickSkill {
  public static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath("trnightmare",
      "accelerator_level_5");

  /**
   * Mode numbers double as indexes into MODE_KEYS, so reordering one without the other gives modes
   * the wrong ids.
   */
  public static final int MODE_VECTOR_CONTROL = 0;
  public static final int MODE_AEROKINESIS = 1;
  public static final int MODE_TRANSFORMATION = 2;
  public static final int MODE_PLASMA = 3;
  public static final int MODE_WINGS = 4;
  public static final int MODE_PLANETARY = 5;
  public static final int MODE_MIND_HACKING = 6;
  /**
   * Used as the modulus when cycling modes and as the upper bound in getModeId.
   */
  public static final int MODES = 7;

  /**
   * Entries match the MODE_ constants by index; getModeId prefixes each with
   * "accelerator_level_5.".
   */
  private static final String[] MODE_KEYS = {
      "vector_control", "aerokinesis", "vector_transformation", "plasma", "wings",
      "planetary_vector", "mind_hacking"};

  public AcceleratorLevel5Skill() {
    super(Skill.SkillType.ULTIMATE);
  }

  /**
   * Reads the registered config on each call rather than caching it, so the value is read fresh
   * every time it is used.
   */
  public static NightmareUltSkillConfig.AcceleratorLevel5 cfg() {
    return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).AcceleratorLevel5;
  }

  @Override
  public NightmareUltSkillConfig.Default DefaultConfig() {
    return cfg();
  }

  @Override
  public ResourceLocation getSkillIcon() {
    return ResourceLocation.fromNamespaceAndPath("trnightmare",
        "textures/ability/skill/ultimate/accelerator_level_5.png");
  }

  /** Learnable only with Accelerator fully mastered, while nightmare ultimates and their evolution are enabled. */
  @Override
  public boolean canLearnSkill(ManasSkillInstance master, LivingEntity target) {
    return target.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
        && cfg().enableUltimateEvolution
        && SkillUtils.hasSkillFully(target, UniqueSkills.ACCELERATOR.get());
  }

  @Override
  public boolean checkAcquiringRequirement(Player player, double totalEP) {
    // Checks run from cheapest to costliest, and any failed check returns false before an
    // evolution attempt is made.
    if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
    // Compares skill objects, so a player who already has this skill is never evolved again.
    if (SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
        .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
    // Requires Accelerator to be fully mastered.
    if (!SkillUtils.hasSkillFully(player, UniqueSkills.ACCELERATOR.get())) return false;
    if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
        || !cfg().enableUltimateEvolution)
      return false;
    // Guards against the condition being null, so tryEvolveFromUnique is never called without one.
    if (EvolutionConditions.ACCELERATOR_TO_LEVEL_5 == null) return false;
    return UltimateEvolutionHelper.tryEvolveFromUnique(player, UltimateSkills.ACCELERATOR_LEVEL_5.get(),
        EvolutionConditions.ACCELERATOR_TO_LEVEL_5,
        Component.translatable("trnightmare.evolution.accelerator_level_5"), UniqueSkills.ACCELERATOR.get());
  }

  /** Modes handled by the radial when the key is released. */
  public static boolean radial(int mode) {
    // Modes 0 to 2 are radial modes: holding keeps them active and release hands them to
    // AcceleratorRadial.
    return mode == MODE_VECTOR_CONTROL || mode == MODE_AEROKINESIS || mode == MODE_TRANSFORMATION;
  }

  @Override
  public int getModes(ManasSkillInstance instance) {
    return MODES;
  }

  @Override
  public int nextMode(LivingEntity user, ManasSkillInstance instance, int current, boolean reverse) {
    // floorMod wraps in both directions, e.g. 0 reversed gives -1, which becomes 6, and 6 forward
    // gives 7, which becomes 0.
    return Math.floorMod(current + (reverse ? -1 : 1), MODES);
  }

  @Override
  public String getModeId(ManasSkillInstance instance, int mode) {
    // Out-of-range modes fall back to the parent id instead of indexing MODE_KEYS past its bounds.
    if (mode < 0 || mode >= MODES) return super.getModeId(instance, mode);
    return "accelerator_level_5." + MODE_KEYS[mode];
  }

  @Override
  public double getMagiculeCost(LivingEntity user, ManasSkillInstance instance, int mode) {
    return 0.0;
  }

  @Override
  public boolean canBeToggled(ManasSkillInstance master, LivingEntity owner) {
    // Any non-negative mastery passes; toggling is blocked while AcceleratorState reports the
    // instance as unarmed.
    return master.getMastery() >= 0 && !AcceleratorState.unarmed(master);
  }

  @Override
  public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
    return true;
  }

  @Override
  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    // Players are ticked by tickEveryTick; this covers all other entities.
    if (!(entity instanceof Player)) AcceleratorState.tick(instance, entity);
  }

  @Override
  public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
    AcceleratorState.tick(instance, entity);
  }

  @Override
  public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
    // Announcements are made only on the server side.
    if (!entity.level().isClientSide()) AcceleratorState.announce(entity, true);
  }

  @Override
  public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    if (!entity.level().isClientSide()) {
      // State is powered down before the off announcement is sent.
      AcceleratorState.powerDown(entity, instance);
      AcceleratorState.announce(entity, false);
    }
  }

  @Override
  public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
    // Parent cleanup runs first, then the entity's Accelerator state and radial data are cleared.
    super.onForgetSkill(instance, entity);
    AcceleratorState.cleanup(instance, entity);
    AcceleratorRadial.forget(entity);
  }

  @Override
  public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    // Client-side presses do nothing; the powers run only on the server.
    if (entity.level().isClientSide()) return;
    switch (mode) {
      case MODE_WINGS -> AcceleratorPowers.wings(instance, entity, mode);
      case MODE_PLANETARY -> AcceleratorPowers.planetary(instance, entity, mode);
      case MODE_MIND_HACKING -> AcceleratorPowers.mindHack(instance, entity, mode);
      default -> { /* remaining modes act on hold / release, handled below */ }
    }
  }

  @Override
  public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
    // Radial modes report true so the hold continues on both sides, with no work done until
    // release.
    if (radial(mode)) return true;
    // Wings, planetary and mind hacking act on press, so holding them reports false.
    if (mode != MODE_PLASMA) return false;
    // The client keeps the hold alive for plasma; the server decides whether it continues through
    // plasmaHeld.
    if (entity.level().isClientSide()) return true;
    return AcceleratorPowers.plasmaHeld(instance, entity, ticksHeld, mode);
  }

  @Override
  public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld,
                        int keyNumber, int mode) {
    if (entity.level().isClientSide()) return;
    // Press-only modes do nothing on release.
    if (radial(mode)) AcceleratorRadial.release(instance, entity, mode);
    else if (mode == MODE_PLASMA) AcceleratorPowers.plasmaRelease(instance, entity, ticksHeld, mode);
  }
}
