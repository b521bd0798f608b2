/*
 * Defines the last giant king stage, with fixed stat values, a fresh intrinsic skill list per call
 * and an EP-only requirement to reach it. Its evolution links point back to FangOfEarth and
 * forward to nothing. Only jump height, the registry lookups, the elemental spirit chance and the
 * EP cost call compat helpers or config; every other value is a constant.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.king;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * This class extends GiantElder, not FangOfEarth, so the previous-evolution list and the default,
 * awakening and harvest festival evolutions are overridden here.
 */
public class GiantKing extends GiantElder {
   @Override
   public double getBaseHealth() {
      return 8_000;
   }

   /**
    * Raised from GiantElder's 3.
    */
   @Override
   public double getSpiritualHealthMultiplier() {
      return 5;
   }

   /**
    * Size, attack speed, knockback, jump and speeds repeat GiantElder's values, but because they
    * are overridden here, a change in GiantElder will not reach this class.
    */
   @Override
   public float getPlayerSize() {
      return 4.5F;
   }

   @Override
   public double getBaseAttackDamage() {
      // Up from GiantElder's 12.
      return 28;
   }

   @Override
   public double getBaseAttackSpeed() {
      return 4.0;
   }

   @Override
   public double getKnockbackResistance() {
      return 5;
   }

   @Override
   public double getJumpHeight() {
      return JumpPowerCompat.defaultPlayer(2);
   }

   @Override
   public double getMovementSpeed() {
      return 0.12F;
   }

   @Override
   public double getSprintSpeed() {
      return 0.45F;
   }

   /**
    * A new list is built on each call, so a caller that changes the result does not affect later
    * calls.
    */
   @Override
   public List<TensuraSkill> getIntrinsicSkills(Player player) {
      List<TensuraSkill> intrinsicSkills = new ArrayList<>();
      // The earlier stages' resistances are not inherited through this list. Only the
      // nullifications listed here are given.
      intrinsicSkills.add(UniqueSkills.BERSERKER.get());
      intrinsicSkills.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
      intrinsicSkills.add(ResistanceSkills.POISON_NULLIFICATION.get());
      intrinsicSkills.add(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
      intrinsicSkills.add(ResistanceSkills.PAIN_NULLIFICATION.get());
      return intrinsicSkills;
   }

   @Override
   public List<ManasRace> getNextEvolutions(Player player) {
      List<ManasRace> nextEvolutions = new ArrayList<>();
      // This list is always empty, so no next evolution is listed for this race.
      return nextEvolutions;
   }

   @Override
   public List<ManasRace> getPreviousEvolutions(Player player) {
      List<ManasRace> previousRaces = new ArrayList<>();
      // The entry is looked up through the registry compat on every call, not stored in a field.
      previousRaces.add(ManasRaceRegistryCompat.get(NightmareRaces.FANG_OF_EARTH));
      return previousRaces;
   }

   @Override
   public ManasRace getDefaultEvolution(Player player) {
      return null;
   }

   @Override
   public ManasRace getAwakeningEvolution(Player player) {
      return null;
   }

   @Override
   public ManasRace getHarvestFestivalEvolution(Player player) {
      return null;
   }

   @Override
   public boolean hasGuaranteeElemental() {
      return true;
   }

   /**
    * The body is the same as GiantElder's, so editing one leaves the other unchanged.
    */
   @Override
   public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
      if (elemental.equals(Element.EARTH)) {
         // Earth doubles the default chance below greater level, so 15 becomes 30. A greater earth
         // spirit is fixed at 100.
         return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 :
            RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
      }
      // Every non-earth element, such as fire at any level, gets the default chance unchanged.
      return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
   }

   /**
    * The previous race instance and the entity are not read, so the cost is the same for every
    * entity.
    */
   @Override
   protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
      // Reaching this race costs EP only, taken from the EPToGiantKing config value.
      return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToGiantKing.get());
   }
}
