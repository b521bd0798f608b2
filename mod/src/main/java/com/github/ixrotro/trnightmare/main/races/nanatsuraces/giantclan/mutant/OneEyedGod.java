/*
 * Defines the middle race of the mutant giant chain, reached from MutantGiant and leading to
 * GodOfEarth, which also subclasses it. It inherits MutantGiant's config wrapping and isMajin
 * flag, overrides the numeric stats with larger health and a larger spiritual multiplier, and
 * replaces the intrinsic skill list rather than extending it. The forward getters all look up
 * GOD_OF_EARTH through ManasRaceRegistryCompat, the backward getter looks up MUTANT_GIANT, and the
 * EP requirement is read from the EPToOneEyedGod config entry.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.mutant;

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
import io.github.manasmods.tensura.registry.battlewill.UtilityArts;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class OneEyedGod extends MutantGiant {
    /**
     * At 8000, health here is the highest of the three mutant races. GodOfEarth, its subclass,
     * drops to 4500.
     */
    @Override
    public double getBaseHealth() {
        return 8000;
    }

    /**
     * The multiplier of 6 is double the 3 that GodOfEarth returns and triple MutantGiant's 2.
     */
    @Override
    public double getSpiritualHealthMultiplier() {
        return 6;
    }

    @Override
    public float getPlayerSize() {
        return 5.5f;
    }

    /**
     * Attack damage rises to 30 from MutantGiant's 20, while attack speed stays at 4.
     */
    @Override
    public double getBaseAttackDamage() {
        return 30;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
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
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    /**
     * A new list is built on each call, not on top of MutantGiant's. INFINITE_REGENERATION is
     * listed again because super is not called, and VIOLENT_BREAK comes from UtilityArts rather
     * than a skill registry.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PAIN_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(UtilityArts.VIOLENT_BREAK.get());
        return list;
    }

    /**
     * This forward link matches GodOfEarth.getPreviousEvolutions, so both directions of the chain
     * agree.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.MUTANT_GIANT));
        return list;
    }

    /**
     * The default, awakening and harvest festival paths all target GodOfEarth, and none returns
     * null here despite the Nullable mark.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * This uses the same earth bias as MutantGiant. A GREATER earth spirit is fixed at 100 and
     * other earth levels double the parent default, so 10 becomes 20.
     */
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if(elemental.equals(Element.EARTH)){
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    /**
     * The EP requirement map is built by epOnly from the EPToOneEyedGod config value.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity entity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToOneEyedGod.get());
    }
}
