/*
 * Defines a sage-beast race stage that extends SaintSageBeast and leads on to the flame-keeper
 * stage. The public constructor passes this stage's own stats, and the protected one lets
 * subclasses such as FlameKeeperGoatSage send theirs up the same chain. The list and the three
 * single-race getters resolve one shared registry key, so the default, awakening and
 * harvest-festival routes all reach the same race. The required EP comes from config.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.GoatSageBeast;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.SaintSageBeast;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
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

public class EnlightenedSageBeast extends SaintSageBeast {

    public EnlightenedSageBeast() {
        super(NightmareAttributeStats.ENLIGHTENED_SAGE);
    }

    /**
     * Used by FlameKeeperGoatSage so that a subclass's stats, not ENLIGHTENED_SAGE's, are passed
     * up to SaintSageBeast.
     */
    protected EnlightenedSageBeast(NightmareRaceStats stats) {
        super(stats);
    }

    public boolean isSpiritual() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        // These four skills are built fresh on each call. A subclass that overrides this method
        // does not inherit them, as FlameKeeperGoatSage's shorter list shows.
        skills.add((TensuraSkill) ResistanceSkills.MAGIC_RESISTANCE.get());
        skills.add((TensuraSkill) ExtraSkills.BODY_DOUBLE.get());
        skills.add((TensuraSkill) ExtraSkills.FLAME_MANIPULATION.get());
        skills.add((TensuraSkill) IntrinsicSkills.POSSESSION.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // There is only one predecessor, and it is looked up through the compat registry on each
        // call.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_SAGE_BEAST));
        return races;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // getDefaultEvolution, getAwakeningEvolution and getHarvestFestivalEvolution return this
        // same key, so every exit from this stage converges on it. Retargeting the evolution means
        // changing all four methods together.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE));
        return races;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(
            ManasRaceInstance previous, LivingEntity entity) {
        // The threshold is read from config on each call rather than fixed at construction, so
        // edits to EPToEnlightenedSageBeast apply at the next check.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToEnlightenedSageBeast.get());
    }
}
