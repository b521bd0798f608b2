/*
 * Defines the final stage of the goat-line sage race. It reuses FlameKeeperGoatSage by inheritance
 * but supplies its own attribute stats, three nullification skills and no onward evolution. Every
 * forward getter yields an empty list or null, so this stage is a dead end, while
 * getPreviousEvolutions points back through the registry compat lookup. The EP threshold is read
 * from config on each call rather than stored in the class.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.GoatSageBeast;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DivineGoatSage extends FlameKeeperGoatSage {

    public DivineGoatSage() {
        // Goes through FlameKeeperGoatSage's protected constructor, so this stats set reaches the
        // base race instead of the parent's own.
        super(NightmareAttributeStats.DIVINE_GOAT_SAGE);
    }

    @Override
    public boolean isSpiritual() {
        return true;
    }

    public boolean isDivine() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        // A new list is built on each call and the parent's skills are not added, so overriding
        // drops FlameKeeperGoatSage's regeneration and instinct entries entirely. Each registry
        // entry is fetched with get() and cast to TensuraSkill.
        skills.add((TensuraSkill) ResistanceSkills.MAGIC_NULLIFICATION.get());
        skills.add((TensuraSkill) ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
        skills.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The registry key is resolved on each call, not cached in a field.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE));
        return races;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // This empty list, together with the three null returns below, makes this race the end of
        // the chain.
        return new ArrayList<>();
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(
            ManasRaceInstance previous, LivingEntity entity) {
        // The config value is read each time this runs, so a changed setting affects the next
        // evolution check.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToDivineGoatSage.get());
    }
}
