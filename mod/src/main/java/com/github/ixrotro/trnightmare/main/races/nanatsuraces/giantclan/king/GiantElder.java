/*
 * Defines the giant race that sits between GiantWarrior and FangOfEarth. It sets fixed combat
 * stats, four intrinsic skills, a guaranteed elemental spirit biased toward earth, and an EP
 * requirement read from config. getDefaultConfig hands this instance and the parent's default
 * config to NightmareRaceStats.of. FangOfEarth subclasses this class and inherits that one method
 * while overriding the rest. The evolution methods look up GIANT_WARRIOR before this race and
 * FANG_OF_EARTH after it through ManasRaceRegistryCompat.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.king;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.GiantWarrior;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class GiantElder extends GiantWarrior {
    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Passing this rather than a fixed class means a subclass such as FangOfEarth reaches
        // NightmareRaceStats.of as itself. super.getDefaultConfig() is GiantWarrior's version, so
        // changes there feed into the result.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

@Override
public double getBaseHealth() {
   // Health of 400 is far below FangOfEarth's 3,000. Size 4.5, attack speed 4.0 and knockback
   // resistance 5 are the same in both races.
   return 400;
}

@Override
public double getSpiritualHealthMultiplier() {
   return 3;
}

@Override
public float getPlayerSize() {
   return 4.5F;
}

@Override
public double getBaseAttackDamage() {
   return 12;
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
   // Passes 2 to JumpPowerCompat.defaultPlayer instead of returning a raw value, so the jump
   // height follows whatever that helper derives from it.
   return JumpPowerCompat.defaultPlayer(2);
}

@Override
public double getMovementSpeed() {
   // 0.12F and 0.45F are float literals widened to double, so the values returned are the floats
   // nearest to 0.12 and 0.45, not those exact decimals.
   return 0.12F;
}

public double getSprintSpeed() {
   return 0.45F;
}

@Override
public List<TensuraSkill> getIntrinsicSkills(Player player) {
   // Builds a new list on each call, so a caller changing it cannot affect later results.
   // GiantWarrior's skills are not merged in, because super is never called.
   List<TensuraSkill> intrinsicSkills = new ArrayList<>();
   intrinsicSkills.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
   intrinsicSkills.add(ResistanceSkills.POISON_RESISTANCE.get());
   intrinsicSkills.add(ExtraSkills.EARTH_DOMINATION.get());
   intrinsicSkills.add(IntrinsicSkills.BODY_ARMOR.get());
   return intrinsicSkills;
}

@Override
public List<ManasRace> getNextEvolutions(Player player) {
   List<ManasRace> nextEvolutions = new ArrayList<>();
   nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.FANG_OF_EARTH));
   return nextEvolutions;
}

@Override
public List<ManasRace> getPreviousEvolutions(Player player) {
   List<ManasRace> previousRaces = new ArrayList<>();
   previousRaces.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_WARRIOR));
   return previousRaces;
}

@Nullable
@Override
public ManasRace getDefaultEvolution(Player player) {
   // Default, awakening and harvest festival evolutions all return FANG_OF_EARTH, the sole entry
   // in getNextEvolutions, so no route skips that race.
   return ManasRaceRegistryCompat.get(NightmareRaces.FANG_OF_EARTH);
}

@Nullable
@Override
public ManasRace getAwakeningEvolution(Player player) {
   return ManasRaceRegistryCompat.get(NightmareRaces.FANG_OF_EARTH);
}

@Nullable
@Override
public ManasRace getHarvestFestivalEvolution(Player player) {
   return ManasRaceRegistryCompat.get(NightmareRaces.FANG_OF_EARTH);
}

@Override
public boolean hasGuaranteeElemental() {
   return true;
}

@Override
public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
   // For Element.EARTH, a GREATER spirit returns 100 and lower levels double defaultParentChance,
   // so a default of 20 yields 40. The doubled value is returned without a cap. Every other
   // element keeps the default.
   if (elemental.equals(Element.EARTH)) {
      return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 :
         RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
   }
   return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
}

@Override
protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
   // Reads the EP threshold configured for reaching this race from EPToGiantElder. The previous
   // race and the entity do not change the result.
   return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToGiantElder.get());
}
}
