/*
 * Defines the Sage Beast branch reached by the default evolution route. It applies
 * SAINT_SAGE_BEAST stats, lists its skills, and ties itself back to SAGE_BEAST and forward to
 * ENLIGHTENED_SAGE. Its entry cost is a configured EP amount. Every getter builds a new answer on
 * each call from registries and config, independent of the player argument.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace;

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
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SaintSageBeast extends SageBeastRace {

    /**
     * Constructs the race with its own stats. The protected constructor lets a subclass reuse
     * these overrides with different stats.
     */
    public SaintSageBeast() {
        super(NightmareAttributeStats.SAINT_SAGE_BEAST);
    }

    protected SaintSageBeast(NightmareRaceStats raceStats) {
        super(raceStats);
    }

    /**
     * Three resistances plus CHARM come from the imported Tensura registries. SAINT_CHI belongs to
     * this mod's IntrinsicSkills and needs its full package name because the Tensura class of the
     * same name is imported. The base Sage Beast skills are not added here.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skillList = new ArrayList<>();

        skillList.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        skillList.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        skillList.add(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
        skillList.add(IntrinsicSkills.CHARM.get());

        skillList.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SAINT_CHI.get());

        return skillList;
    }

    /**
     * SAGE_BEAST is the sole predecessor, matching the default entry in SageBeastRace.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previousEvolutions = new ArrayList<>();

        previousEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.SAGE_BEAST));

        return previousEvolutions;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> nextEvolutions = new ArrayList<>();

        nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE));

        return nextEvolutions;
    }

    /**
     * All three route getters return ENLIGHTENED_SAGE, so from this tier the route taken does not
     * change the result.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE);
    }

    /**
     * Entry needs only EP. The amount comes from EPToSaintSageBeast and is read again on every
     * call.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity entity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToSaintSageBeast.get());
    }
}
