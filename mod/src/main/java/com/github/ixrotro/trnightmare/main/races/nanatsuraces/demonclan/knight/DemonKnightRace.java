/*
 * Defines a demon-clan race that follows the high-class demon, built on HighClassDemonRace with
 * DEMON_KNIGHT stats. Its previous evolution points back to HIGH_CLASS_DEMON. Every forward route
 * resolves to KNIGHT_BLACK through ManasRaceRegistryCompat: the listed next evolutions and the
 * default, awakening and harvest festival getters. Entry to this race is gated by requirements
 * that NightmareEvolutionHelper builds from a configurable EP value and a fixed 3.0. None of the
 * methods read the Player they receive, so every player gets the same answers.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.knight;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.HighClassDemonRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.battlewill.MeleeArts;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DemonKnightRace extends HighClassDemonRace {
    public DemonKnightRace()
    {
        super(NightmareAttributeStats.DEMON_KNIGHT);
    }

    /**
     * Lets subclasses such as KnightBlackRace reuse this race's behaviour while passing their own
     * stats up to HighClassDemonRace.
     */
    protected DemonKnightRace(NightmareRaceStats stat)
    {
        super(stat);
    }

    public boolean isSpiritual()
    {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on each call, so a caller that changes it does not affect later
        // calls. KnightBlackRace does not override this method, so it returns the same two skills.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(MeleeArts.AURA_SWORD.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.HIGH_CLASS_DEMON));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.KNIGHT_BLACK));
        return list;
    }

    /**
     * These three single-target getters return the same race as the only entry of
     * getNextEvolutions. Changing the successor means editing all four methods.
     */
    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.KNIGHT_BLACK);
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.KNIGHT_BLACK);
    }
    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.KNIGHT_BLACK);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance ownedRace, LivingEntity livingEntity) {
        // The EP threshold is read from the config each time the requirements are built, so a
        // changed config value takes effect on the next call. The 3.0 is passed through unchanged;
        // KnightBlackRace passes 6.0 to the same helper.
        return NightmareEvolutionHelper.epAndDemonSouls(NightmareRacesConfig.INSTANCE.EPToDemonKnight.get(),3.0);
    }
}
