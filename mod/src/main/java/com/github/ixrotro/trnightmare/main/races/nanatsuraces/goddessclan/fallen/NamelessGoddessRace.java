/*
 * Defines a hard-difficulty goddess-clan race that sits between WINGLESS_GODDESS and
 * BROTHER_OF_CHAOS in the evolution chain, with a fixed sprint speed, majin status and two
 * intrinsic skills. Evolution progress depends on three inputs. The first two are how many holy
 * essence and daemon essence items the player has used, read from the vanilla item-use stats. The
 * third is the player's base EP, compared with a config target. raceAbility lets a player who is
 * not in spectator or creative mode switch flight on and off.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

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

import org.jetbrains.annotations.Nullable;

public class NamelessGoddessRace extends NightmareDefaultRace {
  /**
   * Protected so a subclass can reuse this race's behaviour with its own stat block; the public
   * constructor below supplies NAMELESS_GODDESS.
   */
  protected NamelessGoddessRace(NightmareRaceStats stats) {
    super(ManasRace.Difficulty.HARD, stats);
  }

  public NamelessGoddessRace() {
    this(NightmareAttributeStats.NAMELESS_GODDESS);
  }

  @Override
  public double getSprintSpeed() {
    return 0.58f;
  }

  @Override
  public boolean isMajin() {
    return true;
  }

  @Override
  public List<TensuraSkill> getIntrinsicSkills(Player player) {
    // A fresh list is built on every call, so a caller can change it without affecting later
    // calls.
    List<TensuraSkill> list = new ArrayList<>();
    list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
    list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
    return list;
  }

  @Override
  public List<ManasRace> getNextEvolutions(Player player) {
    // BROTHER_OF_CHAOS is the only entry here and is also what the default and harvest-festival
    // methods below return, so all three paths lead to the same race.
    List<ManasRace> list = new ArrayList<>();
    list.add(ManasRaceRegistryCompat.get(NightmareRaces.BROTHER_OF_CHAOS));
    return list;
  }

  @Override
  public List<ManasRace> getPreviousEvolutions(Player player) {
    List<ManasRace> list = new ArrayList<>();
    list.add(ManasRaceRegistryCompat.get(NightmareRaces.WINGLESS_GODDESS));
    return list;
  }

  @Nullable
  @Override
  public ManasRace getDefaultEvolution(Player player) {
    return ManasRaceRegistryCompat.get(NightmareRaces.BROTHER_OF_CHAOS);
  }

  @Nullable
  @Override
  public ManasRace getHarvestFestivalEvolution(Player player) {
    return ManasRaceRegistryCompat.get(NightmareRaces.BROTHER_OF_CHAOS);
  }

  /**
   * Both essence counts come from the ITEM_USED stat of whichever side the player object belongs
   * to; any other Player subtype leaves both at zero, which yields 0%.
   */
  public double getEvolutionPercentage(Player player) {
    int holyEssenceUsed = 0;
    int demonEssenceUsed = 0;

    if (player instanceof ServerPlayer serverPlayer) {
      holyEssenceUsed = serverPlayer.getStats().getValue(
              Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
      demonEssenceUsed = serverPlayer.getStats().getValue(
              Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()));
    } else if (player instanceof LocalPlayer localPlayer) {
      holyEssenceUsed = localPlayer.getStats().getValue(
              Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
      demonEssenceUsed = localPlayer.getStats().getValue(
              Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()));
    }

    // Each essence type needs 2.5 times the GoddessHolyEssence setting; with a setting of 10 that
    // is 25 uses of holy essence and 25 of daemon essence.
    double requiredEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 2.5;
    double epRequired = NightmareRacesConfig.INSTANCE.EPToNameless.get();

    double currentEP = TensuraPlayerCapability.getBaseEP(player);

    // These lines print on every call, before the guard below, so they also show targets that are
    // zero or negative.
    System.out.println("Nameless Evolution Check");
    System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredEssence);
    System.out.println("- Demon Essence Used: " + demonEssenceUsed + " / " + requiredEssence);
    System.out.println("- Current EP: " + currentEP + " / " + epRequired);

    // Returns 0 instead of dividing by a zero or negative target when either config value is set
    // that low.
    if (requiredEssence <= 0 || epRequired <= 0) return 0.0;

    double holyProgress = Math.min((double) holyEssenceUsed / requiredEssence, 1.0);
    double demonProgress = Math.min((double) demonEssenceUsed / requiredEssence, 1.0);
    double epProgress = Math.min(currentEP / epRequired, 1.0);

    // The divisions by 1.0 change nothing, so the result is the weakest of the three capped
    // ratios. With targets of 25 and 100000 EP: 20 holy uses give 0.8, 30 daemon uses cap at 1.0
    // and 50000 EP gives 0.5. The minimum, 0.5, is returned as 50.0.
    double essenceProgress = Math.min(holyProgress / 1.0, demonProgress / 1.0);

    double totalProgress = Math.min(essenceProgress / 1.0, epProgress / 1.0);

    return totalProgress * 100.0;

  }

  /**
   * Menu rows for EP, holy essence and daemon essence, matching the three inputs checked in
   * getEvolutionPercentage.
   */
  public List<Component> getRequirementsForRendering(Player player) {
    List<Component> list = new ArrayList<>();
    list.add(Component.translatable("tensura.evolution_menu.ep_requirement"));
    list.add(Component.translatable("trnightmare.evolution_menu.holy_essence"));
    list.add(Component.translatable("trnightmare.evolution_menu.demon_essence"));
    return list;
  }

  public void raceAbility(Player entity) {
    // Spectator and creative players are skipped, so their game-mode flight is never switched off
    // here.
    if (!entity.isSpectator() && !entity.isCreative()) {
      Level level = entity.level();
      // mayfly decides the direction: when it is on, both flags are turned off; when it is off,
      // both are turned on, which also puts the player straight into flight. onUpdateAbilities has
      // to follow each change so a server player's new abilities reach the client.
      if (entity.getAbilities().mayfly) {
        entity.getAbilities().mayfly = false;
        entity.getAbilities().flying = false;
        entity.onUpdateAbilities();
        // Passing null as the player makes the sound play for everyone nearby, including the user.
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
    // Passes the same EPToNameless value that getEvolutionPercentage reads, so changing that
    // setting moves both the requirement map and the menu percentage.
    return NightmareEvolutionHelper.epAndGoddessHoly(NightmareRacesConfig.INSTANCE.EPToNameless.get());
  }
}
