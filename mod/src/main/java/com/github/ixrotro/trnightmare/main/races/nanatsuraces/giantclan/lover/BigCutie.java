/*
 * Defines the giant-clan stage that follows GiantDancer and leads to EarthshakerDancer. It sets
 * fixed base stats, grants four intrinsic skills, sends every evolution route to one target and
 * raises the odds of earth spirits. The stat getters are folded into the race config through
 * NightmareRaceStats. The evolution cost is a single EP value taken from config. EarthshakerDancer
 * and GiantQueen inherit from this class and reuse its getDefaultConfig.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.lover;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.GiantDancer;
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
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class BigCutie extends GiantDancer {

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Passes the running instance, which is the subclass when EarthshakerDancer or GiantQueen
        // inherit this method. Here super always means GiantDancer's default config, whatever the
        // runtime class.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 380;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 2.5;
    }

    @Override
    public float getPlayerSize() {
        return 3.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 14.5;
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
    public double getJumpHeight() { return JumpPowerCompat.defaultPlayer(2); }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Builds a new list on each call, so every caller gets its own copy. Because super is
        // never called, nothing from GiantDancer's intrinsic skills is carried over.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.PAIN_RESISTANCE.get());
        list.add(ResistanceSkills.PIERCE_RESISTANCE.get());
        list.add(ExtraSkills.EARTH_DOMINATION.get());
        list.add(UniqueSkills.ENVY.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // EarthshakerDancer is the only next stage. The default, awakening and harvest festival
        // routes below also return it, so every route leads to the same race.
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.EARTHSHAKER_DANCER));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        // Points one step back in the chain GiantDancer, BigCutie, EarthshakerDancer, GiantQueen.
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_DANCER));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EARTHSHAKER_DANCER);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EARTHSHAKER_DANCER);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EARTHSHAKER_DANCER);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // Earth is the only element that changes. Earth at GREATER level gives a flat 100, and
        // earth at any other level doubles the default parent chance. Every other element keeps
        // the default unchanged.
        if (elemental.equals(Element.EARTH)) {
            // For example, a default of 15 for a lower earth level becomes 30. The doubled value
            // is returned without a limit, so a default of 60 gives 120.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The requirement map holds only an EP entry. It is read from NightmareRacesConfig through
        // get() on every call rather than stored here.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToBigCutie.get());
    }
}
