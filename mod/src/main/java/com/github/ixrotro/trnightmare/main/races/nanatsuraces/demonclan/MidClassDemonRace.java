/*
 * Second tier of the demon line, between LOWER_CLASS_DEMON and HIGH_CLASS_DEMON, built on
 * LowerClassDemonRace and marked as majin. Its awakening and harvest festival getters delegate to
 * getDefaultEvolution. As a result, a subclass that overrides only the default changes all three
 * results. Its evolution requirement pairs a configured EP amount with a second value through
 * NightmareEvolutionHelper.epAndDemonSouls.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;


/**
 * Second tier of the demon line. Its only next race is HIGH_CLASS_DEMON, which is also its default,
 * awakening and harvest festival result.
 */
public class MidClassDemonRace extends LowerClassDemonRace {

    public MidClassDemonRace() {
        // Hands the MID_DEMON stats to LowerClassDemonRace's constructor that takes a stats
        // argument.
        super(NightmareAttributeStats.MID_DEMON);
    }

    //used in high class demon
    protected MidClassDemonRace(NightmareRaceStats stats) {
        super(stats);
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Returns only these two skills; this override does not add the parent's list.
        List<TensuraSkill> skills = new ArrayList<>();

        skills.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        skills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());

        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> evolutions = new ArrayList<>();
        evolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.HIGH_CLASS_DEMON));
        return evolutions;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> evolutions = new ArrayList<>();
        // Names the single race this one comes from. HighClassDemonRace and its subclasses replace
        // this with their own predecessor.
        evolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.LOWER_CLASS_DEMON));
        return evolutions;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HIGH_CLASS_DEMON);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        // Calls the overridable getDefaultEvolution instead of naming HIGH_CLASS_DEMON directly.
        // For example, HighClassDemonRace overrides only the default, and so gets DEMON_KNIGHT
        // here as well.
        return getDefaultEvolution(player);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        // Uses the same dispatch as awakening, so the subclass's default also decides the harvest
        // festival result.
        return getDefaultEvolution(player);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Reads the EPToMidDemon config value on each call and pairs it with 1.0 as the second
        // argument; HighClassDemonRace raises that argument to 2.0.
        return NightmareEvolutionHelper.epAndDemonSouls(NightmareRacesConfig.INSTANCE.EPToMidDemon.get(), 1.0);
    }
}
