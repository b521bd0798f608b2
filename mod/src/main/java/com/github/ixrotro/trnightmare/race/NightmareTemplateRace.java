/*
 * Defines a race whose numeric stats come from the Lesser Fairy section of FairyClanConfig. That
 * section is fetched from the config registry on first use and cached in a field. Alignment and
 * every evolution link simply defer to DefaultRace. Intrinsic skills are always empty. The
 * evolution requirement is a fixed single EP entry, whatever the previous race or the entity.
 */
package com.github.ixrotro.trnightmare.race;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.FairyClanConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Template race backed by the Lesser Fairy section of {@link FairyClanConfig}. */
public class NightmareTemplateRace extends DefaultRace {

    public NightmareTemplateRace() {
        super(Difficulty.INTERMEDIATE);
    }

    /**
     * Stays null until the first getCfg call and is reused after that, so the config is never read
     * while the constructor runs.
     */
    private FairyClanConfig.LesserFairy cfg;

    /** Lazily resolves the Lesser Fairy config section. */
    private FairyClanConfig.LesserFairy getCfg() {
        // Only the first call does the registry lookup; later calls return the cached section.
        if (cfg == null) {
            FairyClanConfig full = ConfigRegistry.getConfig(FairyClanConfig.class);
            cfg = full.LesserFairy;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Hands back the config section itself as this race's stat block.
        return getCfg();
    }

    @Override
    public Alignment getAlignment() {
        return super.getAlignment();
    }

    /**
     * This override and the others that follow only call super, so they add no behaviour of their
     * own.
     */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return super.getNextEvolutions(instance, entity);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return super.getPreviousEvolutions(instance, entity);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // A new list is built on each call, so a caller that adds to it does not change what other
        // callers get.
        return new ArrayList<>();
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity livingEntity) {
        return super.getAwakeningEvolution(instance, livingEntity);
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity livingEntity) {
        return super.getDefaultEvolution(instance, livingEntity);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity livingEntity) {
        return super.getHarvestFestivalEvolution(instance, livingEntity);
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Map.of builds an immutable single-entry map: the 10000 EP requirement, weighted 100.
        // Both arguments are ignored.
        return Map.of(new EvolutionRequirement.EPRequirement(10000.0), 100.0F);
    }
}
