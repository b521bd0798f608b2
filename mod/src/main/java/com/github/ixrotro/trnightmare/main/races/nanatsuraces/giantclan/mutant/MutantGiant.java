/*
 * Defines the mutant giant race that follows GiantWarrior and leads to OneEyedGod, giving its
 * stats, intrinsic skills, evolution links and earth spirit bias. Its getDefaultConfig override
 * wraps the parent config through NightmareRaceStats, and OneEyedGod and GodOfEarth inherit that
 * wrapping because neither redefines it. Every evolution getter looks up races through
 * ManasRaceRegistryCompat by NightmareRaces key. The default, awakening and harvest festival paths
 * all lead to the same race, and the EP requirement comes from the EPToMutantGiant config entry.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.mutant;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.GiantWarrior;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class MutantGiant extends GiantWarrior {
    /**
     * Passes this instance and the config built by the superclass to NightmareRaceStats.of.
     * Because this is passed, a OneEyedGod or GodOfEarth calling the inherited method passes
     * itself, not a MutantGiant.
     */
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 420;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 2;
    }

    @Override
    public float getPlayerSize() {
        return 5.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 20;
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

    /**
     * OneEyedGod and GodOfEarth redefine this getter and return the same 0.45.
     */
    public double getSprintSpeed() {
        return 0.45f;
    }

    /**
     * This returns true, and OneEyedGod and GodOfEarth do not redefine it, so both inherit it.
     */
    public boolean isMajin() {
        return true;
    }

    /**
     * A new list is built on each call. OneEyedGod replaces it entirely rather than adding to it,
     * so GIANT_DANCE and MAGICAL_EYE appear in neither OneEyedGod's nor GodOfEarth's list.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.PAIN_RESISTANCE.get());
        list.add(ResistanceSkills.PIERCE_RESISTANCE.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        list.add(IntrinsicSkills.GIANT_DANCE.get());
        list.add(IntrinsicSkills.MAGICAL_EYE.get());
        return list;
    }

    /**
     * The single forward link is OneEyedGod, the same race that the three evolution-path getters
     * below return.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD));
        return list;
    }

    /**
     * The backward link is GiantWarrior, which is also the superclass.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(Player entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_WARRIOR));
        return list;
    }

    /**
     * All three path getters return the same race, so the path taken does not change the result.
     * The Nullable mark allows a null return, which GodOfEarth uses to end the chain.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * This is identical to the overrides in OneEyedGod and GodOfEarth. GREATER earth spirits
     * return 100, other earth levels double the parent default (15 becomes 30), and other elements
     * pass through unchanged.
     */
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if(elemental.equals(Element.EARTH)){
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    /**
     * The requirements are built by NightmareEvolutionHelper.epOnly from the EPToMutantGiant
     * config value, which is read on each call.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity entity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToMutantGiant.get());
    }
}
