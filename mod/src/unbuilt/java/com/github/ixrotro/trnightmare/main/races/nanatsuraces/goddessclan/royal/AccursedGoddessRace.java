/*
 * Defines a race built on DaughterOfLightGodddessRace that overrides the parent's stat getters,
 * intrinsic skills, evolution list, progress check, menu rows and race ability with values of its
 * own. Progress combines holy essence uses, read from the player's stats on the server or the
 * client, with base EP; each is measured against a config target and the lower share is reported
 * as a percentage. raceAbility flips a pair of ability flags together and plays a sound.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.royal;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AccursedGoddessRace extends DaughterOfLightGodddessRace {
  @Override
  public double getBaseHealth() {
    return 8000.0;
  }

  @Override
  public double getSpiritualHealthMultiplier() {
    return 5D;
  }

  @Override
  public float getPlayerSize() {
    return 2f;
  }

  @Override
  public double getBaseAttackDamage() {
    return 10.0;
  }

  @Override
  public double getBaseAttackSpeed() {
    return 4.3f;
  }

  @Override
  public double getMovementSpeed() {
    return 0.23f;
  }

  @Override
  public double getSprintSpeed() {
    return 0.67f;
  }

  @Override
  public double getEvolutionPercentage(Player player) {
    // The count stays zero unless the player is a ServerPlayer or a LocalPlayer; each branch reads
    // the HOLY_ESSENCE entry of Stats.f_12982_ from that player's stats holder.
    int holyEssenceUsed = 0;

    if (player instanceof ServerPlayer serverPlayer) {
      holyEssenceUsed = serverPlayer.m_8951_().m_13015_(
              Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
    } else if (player instanceof LocalPlayer localPlayer) {
      holyEssenceUsed = localPlayer.m_108630_().m_13015_(
              Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));

    }

    // The essence target is 3.5 times GoddessHolyEssence, and the EP target comes from
    // EPtoAccursed.
    double requiredEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 3.5;
    double epRequired = NightmareRacesConfig.INSTANCE.EPtoAccursed.get();

    double currentEP = TensuraPlayerCapability.getBaseEP(player);

    System.out.println("Accursed Evolution Check");
    System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredEssence);
    System.out.println("- Current EP: " + currentEP + " / " + epRequired);

    // Returns 0 instead of dividing by a zero or negative target.
    if (requiredEssence <= 0 || epRequired <= 0) return 0.0;

    double essenceProgress = Math.min((double) holyEssenceUsed / requiredEssence, 1.0);
    double epProgress = Math.min(currentEP / epRequired, 1.0);

    double limitedEssence = essenceProgress * 50.0;
    double limitedEP = epProgress * 50.0;

    // Both capped ratios are scaled to 50, so doubling the minimum gives the weaker ratio as a
    // percentage. With a setting of 10 (target 35) and EPtoAccursed at 100000: 14 uses give 0.4,
    // scaled to 20, and 100000 EP gives 1.0, scaled to 50. The minimum, 20, is returned as 40.0.
    double totalProgress = Math.min(limitedEssence, limitedEP);

    return totalProgress * 2;

  }

  @Override
  public List<Component> getRequirementsForRendering(Player player) {
    List<Component> list = new ArrayList<>();
    list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
    list.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));
    return list;
  }

  @Override
  public List<TensuraSkill> getIntrinsicSkills(Player player) {
    List<TensuraSkill> list = new ArrayList<>();
    list.add(IntrinsicSkills.HOLY_MAGIC_RELEASE.get());
    return list;
  }

  @Override
  public List<Race> getNextEvolutions(Player player) {
    // An empty list means no next evolution is offered from this race.
    List<Race> list = new ArrayList<>();
    return list;
  }

  @Override
  public void raceAbility(Player entity) {
    // Nothing happens when either m_5833_ or m_7500_ returns true.
    if (!entity.m_5833_() && !entity.m_7500_()) {
      Level level = entity.m_9236_();
      // f_35936_ chooses the branch: when it is set, both f_35936_ and f_35935_ are cleared, and
      // when it is clear, both are set. Each branch then calls m_6885_ and plays the sound with a
      // null player argument.
      if (entity.m_150110_().f_35936_) {
        entity.m_150110_().f_35936_ = false;
        entity.m_150110_().f_35935_ = false;
        entity.m_6885_();
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
      } else {
        entity.m_150110_().f_35936_ = true;
        entity.m_150110_().f_35935_ = true;
        entity.m_6885_();
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
      }
    }

  }
}
