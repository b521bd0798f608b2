/*
 * Defines a hard-difficulty goddess race with a large body, fixed combat and movement values, one
 * intrinsic skill and no further evolution. Progress toward it counts holy essence uses from the
 * vanilla ITEM_USED stat and the player's base EP, each measured against a config-derived target.
 * The lower of the two is reported as a percentage. The EPToArchangel setting feeds both that
 * percentage and the requirement map built by the shared helper.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.soldier;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArchangelGoddessRace extends NightmareDefaultRace {
  public ArchangelGoddessRace() {
    // The overridden getters below return constants of their own rather than values read from this
    // stat block.
    super(ManasRace.Difficulty.HARD, NightmareAttributeStats.ARCHANGEL_GODDESS);
  }

  @Override
  public double getBaseHealth() {
    return 9000.0;
  }

  @Override
  public double getSpiritualHealthMultiplier() {
    return 5D;
  }

  @Override
  public float getPlayerSize() {
    return 4f;
  }

  @Override
  public double getBaseAttackDamage() {
    return 25.0;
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

  /**
   * Only holy essence is counted; a Player that is neither a ServerPlayer nor a LocalPlayer keeps
   * a count of zero and gets 0%.
   */
  public double getEvolutionPercentage(Player player) {
    int holyEssenceUsed = 0;

    if (player instanceof ServerPlayer serverPlayer) {
      holyEssenceUsed = serverPlayer.getStats().getValue(
              Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));

    } else if (player instanceof LocalPlayer localPlayer) {
      holyEssenceUsed = localPlayer.getStats().getValue(
              Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
    }

    // The target is 4.5 times the GoddessHolyEssence setting, a higher factor than the 2.5 that
    // NamelessGoddessRace applies to each essence type.
    double requiredEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 4.5;
    double epRequired = NightmareRacesConfig.INSTANCE.EPToArchangel.get();

    double currentEP = TensuraPlayerCapability.getBaseEP(player);

    System.out.println("Archangel Evolution Check");
    System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredEssence);
    System.out.println("- Current EP: " + currentEP + " / " + epRequired);

    // Prevents the divisions below when either target is zero or negative.
    if (requiredEssence <= 0 || epRequired <= 0) return 0.0;

    double essenceProgress = Math.min((double) holyEssenceUsed / requiredEssence, 1.0);
    double epProgress = Math.min(currentEP / epRequired, 1.0);

    // Scaling each capped ratio to 50 and then doubling the minimum gives the same result as
    // taking the weaker ratio times 100. With a setting of 10 (target 45) and EPToArchangel at
    // 200000: 45 uses give 1.0, scaled to 50, and 120000 EP gives 0.6, scaled to 30. The minimum,
    // 30, is returned as 60.0.
    double limitedEssence = essenceProgress * 50.0;
    double limitedEP = epProgress * 50.0;

    double totalProgress = Math.min(limitedEssence, limitedEP);

    return totalProgress * 2;

  }

  /**
   * Two menu rows, EP then holy essence, matching the two inputs checked in
   * getEvolutionPercentage.
   */
  public List<Component> getRequirementsForRendering(Player player) {
    List<Component> list = new ArrayList<>();
    list.add(Component.translatable("tensura.evolution_menu.ep_requirement"));
    list.add(Component.translatable("trnightmare.evolution_menu.holy_essence"));
    return list;
  }

  @Override
  public List<TensuraSkill> getIntrinsicSkills(Player player) {
    List<TensuraSkill> list = new ArrayList<>();
    list.add(IntrinsicSkills.HOLY_MAGIC_RELEASE.get());
    return list;
  }

  @Override
  public List<ManasRace> getNextEvolutions(Player player) {
    // An empty list means this race offers no next evolution.
    return new ArrayList<>();
  }

  public void raceAbility(Player entity) {
    // This uses the same flight toggle as NamelessGoddessRace. When mayfly is on, both flags are
    // cleared; otherwise both are set and the player starts flying at once. onUpdateAbilities
    // pushes the change, and the sound is played for everyone nearby.
    if (!entity.isSpectator() && !entity.isCreative()) {
      Level level = entity.level();
      if (entity.getAbilities().mayfly) {
        entity.getAbilities().mayfly = false;
        entity.getAbilities().flying = false;
        entity.onUpdateAbilities();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
      } else {
        entity.getAbilities().mayfly = true;
        entity.getAbilities().flying = true;
        entity.onUpdateAbilities();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
      }
    }

  }

  @Override
  protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
    // Passes the EPToArchangel value that getEvolutionPercentage also reads, keeping the
    // requirement map and the menu percentage on the same EP target.
    return NightmareEvolutionHelper.epAndGoddessHoly(NightmareRacesConfig.INSTANCE.EPToArchangel.get());
  }
}
