/*
 * Defines the middle goat-line stage, between EnlightenedSageBeast and the holy-goat stage. It
 * inherits the sage-beast chain but replaces the parent's intrinsic skills with regeneration and
 * instinct. Its protected constructor lets DivineGoatSage reuse this class with different stats.
 * All four forward getters resolve the same registry key, and the EP cost comes from config.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.GoatSageBeast;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class FlameKeeperGoatSage extends EnlightenedSageBeast {

    public FlameKeeperGoatSage() {
        super(NightmareAttributeStats.FLAME_KEEPER_GOAT);
    }

    /**
     * DivineGoatSage calls this to pass its own stats through this class and EnlightenedSageBeast
     * to the base race.
     */
    protected FlameKeeperGoatSage(NightmareRaceStats stats) {
        super(stats);
    }

    @Override
    public boolean isSpiritual() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        // This replaces EnlightenedSageBeast's four skills rather than adding to them. A new list
        // is returned on each call.
        skills.add((TensuraSkill) ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add((TensuraSkill) ExtraSkills.ULTRA_INSTINCT.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The predecessor is looked up by key on each call. The list holds a single entry.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE));
        return races;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // This key is repeated in the default, awakening and harvest-festival getters below, so
        // all routes forward lead to one race. Keep all four methods in step if the target
        // changes.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE));
        return races;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(
            ManasRaceInstance previous, LivingEntity entity) {
        // The cost is fetched from config on every call, so config edits take effect for the next
        // evolution check.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToFlameKeeperGoatSage.get());
    }
}
