/*
 * Defines the giant race that follows GiantElder and leads only to GIANT_KING, with higher health,
 * a spirit bias toward earth and an EP requirement taken from config. It subclasses GiantElder and
 * overrides every method GiantElder declares except getDefaultConfig. That inherited method passes
 * this instance to NightmareRaceStats.of, so the config is built for this race rather than for the
 * parent.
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

import org.jetbrains.annotations.Nullable;

public class FangOfEarth extends GiantElder {
   @Override
   public double getBaseHealth() {
      // Health rises from GiantElder's 400 to 3,000 and attack damage from 12 to 13. Size, attack
      // speed, knockback, jump and speeds repeat the parent's values here rather than inheriting
      // them.
      return 3_000;
   }

   @Override
   public double getSpiritualHealthMultiplier() {
      // Raised from the parent's multiplier of 3.
      return 4;
   }

   @Override
   public float getPlayerSize() {
      return 4.5F;
   }

   @Override
   public double getBaseAttackDamage() {
      return 13;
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

   @Override
   public List<TensuraSkill> getIntrinsicSkills(Player player) {
      // A fresh list is built on each call. It does not call the parent method, so GiantElder's
      // flame and poison resistance, earth domination and body armor are not included.
      List<TensuraSkill> intrinsicSkills = new ArrayList<>();
      intrinsicSkills.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
      intrinsicSkills.add(ResistanceSkills.PAIN_RESISTANCE.get());
      intrinsicSkills.add(UniqueSkills.SURVIVOR.get());
      return intrinsicSkills;
   }

   @Override
   public List<ManasRace> getNextEvolutions(Player player) {
      List<ManasRace> nextEvolutions = new ArrayList<>();
      // GIANT_KING is the only successor. The default, awakening and harvest festival methods
      // below all return the same race, so every evolution route leads there.
      nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_KING));
      return nextEvolutions;
   }

   @Override
   public List<ManasRace> getPreviousEvolutions(Player player) {
      List<ManasRace> previousRaces = new ArrayList<>();
      // Pairs with GiantElder.getNextEvolutions, which lists FANG_OF_EARTH; changing either side
      // alone breaks the two-way link.
      previousRaces.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_ELDER));
      return previousRaces;
   }

   @Nullable
   @Override
   public ManasRace getDefaultEvolution(Player player) {
      return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_KING);
   }

   @Nullable
   @Override
   public ManasRace getAwakeningEvolution(Player player) {
      return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_KING);
   }

   @Nullable
   @Override
   public ManasRace getHarvestFestivalEvolution(Player player) {
      return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_KING);
   }

   @Override
   public boolean hasGuaranteeElemental() {
      return true;
   }

   @Override
   public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
      // Earth spirits get special handling. A GREATER spirit returns 100, and any other level
      // returns double the default parent chance, so a default of 15 becomes 30. Every other
      // element uses the default unchanged.
      if (elemental.equals(Element.EARTH)) {
         return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 :
            RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
      }
      return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
   }

   @Override
   protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
      // The result depends only on the EPToFangOfEarth config entry, not on previous or entity.
      // Its get() is called on every check rather than cached.
      return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToFangOfEarth.get());
   }
}
