/*
 * Defines the last race of the mutant giant chain as a subclass of OneEyedGod, overriding its
 * stats, skills, evolution links and earth spirit bias. The stat getters return constants, and the
 * skill and evolution getters build a new list on each call. Every forward-evolution getter
 * returns null or an empty list, so no race follows this one. The EP requirement is read from the
 * EPToGodOfEarth config entry.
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
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class GodOfEarth extends OneEyedGod {
    /**
     * The stat getters below return constants. Health is 4500, against OneEyedGod's 8000, and
     * attack speed rises from 4 to 40.
     */
    @Override
    public double getBaseHealth() {
        return 4500.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.0;
    }

    @Override
    public float getPlayerSize() {
        return 5.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 45;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 40;
    }

    @Override
    public double getKnockbackResistance() {
        return 5;
    }

    /**
     * The value comes from JumpPowerCompat with the argument 2, not from a fixed number.
     */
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
     * A new list is built on each call and super is not called, so nothing from OneEyedGod's list
     * is added here. The player argument is unused.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        return list;
    }

    /**
     * This points back only to OneEyedGod, matching OneEyedGod.getNextEvolutions, which points
     * forward to this race.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(Player entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD));
        return list;
    }

    /**
     * The list is empty, so no race is offered as a next step.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player entity) {
        List<ManasRace> list = new ArrayList<>();
        return list;
    }

    /**
     * The default, awakening and harvest festival getters all return null here, which ends the
     * chain at this race. Callers get null rather than a race.
     */
    @Override
    public ManasRace getDefaultEvolution(Player entity) {
        return null;
    }

    @Override
    public ManasRace getAwakeningEvolution(Player entity) {
        return null;
    }

    @Override
    public ManasRace getHarvestFestivalEvolution(Player entity) {
        return null;
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * Earth is favoured. A GREATER earth spirit gets a fixed 100, any other earth level gets twice
     * the parent default (a default of 20 becomes 40), and every other element keeps the parent
     * default. equals is called on elemental, so it must not be null.
     */
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if(elemental.equals(Element.EARTH)){
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    /**
     * The requirement map comes from NightmareEvolutionHelper.epOnly applied to the EPToGodOfEarth
     * config value, which is read on each call rather than cached.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity entity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToGodOfEarth.get());
    }
}
