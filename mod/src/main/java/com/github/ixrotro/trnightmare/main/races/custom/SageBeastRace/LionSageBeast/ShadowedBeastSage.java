/*
 * Defines the first lion-line stage below DarkSageBeast, leading on to the black-hearted stage. It
 * supplies its own stats and a three-skill intrinsic list that replaces whatever DarkSageBeast
 * would return. The protected constructor lets BlackHeartedSageBeast reuse this class with
 * different stats. The three forward single-race getters and the next list share one registry key,
 * and the EP cost is read from config.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.LionSageBeast;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.DarkSageBeast;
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

public class ShadowedBeastSage extends DarkSageBeast {

    public ShadowedBeastSage() {
        super(NightmareAttributeStats.SHADOWED_BEAST_SAGE);
    }

    /**
     * BlackHeartedSageBeast and, through it, DemonBeastSageKing call this to pass their own stats
     * down to DarkSageBeast.
     */
    protected ShadowedBeastSage(NightmareRaceStats stats) {
        super(stats);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        // This list is built new on each call. Subclasses override it without calling super, so
        // these three entries do not carry forward automatically.
        skills.add((TensuraSkill) ResistanceSkills.MAGIC_RESISTANCE.get());
        skills.add((TensuraSkill) ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add((TensuraSkill) ExtraSkills.ULTRA_INSTINCT.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The only predecessor, resolved through the compat registry on each call.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.DARK_SAGE_BEAST));
        return races;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // getDefaultEvolution, getAwakeningEvolution and getHarvestFestivalEvolution return this
        // same key, so all ways out of this stage lead to one race. Update all four methods
        // together.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE));
        return races;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(
            ManasRaceInstance previous, LivingEntity entity) {
        // The EP requirement is taken from the current config value on every call, so the setting
        // is not fixed when the race object is built.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToShadowedBeastSage.get());
    }
}
