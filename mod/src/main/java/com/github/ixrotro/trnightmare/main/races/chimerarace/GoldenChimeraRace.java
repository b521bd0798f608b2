/*
 * Defines the third chimera stage, between the greater chimera and the chimera lord, with
 * INTERMEDIATE as its no-argument difficulty. Settings load lazily from the GoldenChimera section
 * of ChimeraConfig and feed both getDefaultConfig and the intrinsic skill draw. Evolving onward
 * needs four mob-drop items consumed ten at a time, each weighted 25.
 */
package com.github.ixrotro.trnightmare.main.races.chimerarace;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.ChimeraConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The Golden Chimera form. Configurable via {@code ChimeraConfig.GoldenChimera}.
 * Extends {@link GreaterChimeraRace}.
 * Evolves into {@link ChimeraLordRace}.
 */
public class GoldenChimeraRace extends GreaterChimeraRace {

    /**
     * Null until the first getCfg call. Each chimera class keeps its own private copy, so the
     * parent's field is unaffected.
     */
    private ChimeraConfig.GoldenChimera cfg;

    public GoldenChimeraRace(Difficulty difficulty) {
        super(difficulty);
    }

    public GoldenChimeraRace() {
        this(Difficulty.INTERMEDIATE);
        applyDefaultAttributeModifiers();
    }

    /**
     * The registry is queried only while cfg is null; after that, the same section object is
     * returned.
     */
    private ChimeraConfig.GoldenChimera getCfg() {
        if (cfg == null) {
            ChimeraConfig full = ConfigRegistry.getConfig(ChimeraConfig.class);
            cfg = full.GoldenChimera;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public Alignment getAlignment() {
        return Alignment.DEFAULT;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        // Both the default and the harvest festival paths lead to the chimera lord, matching the
        // single entry in getNextEvolutions.
        return NeoNightmareRaces.CHIMERA_LORD.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.CHIMERA_LORD.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.CHIMERA_LORD.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.GREATER_CHIMERA.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Four equal weights of 25 sum to 100, and each entry asks for 10 of one item.
        return Map.of(
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), 10), 25F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DRAGON_ESSENCE.get(), 10), 25F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), 10), 25F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ROYAL_BLOOD.get(), 10), 25F
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        var cfg = getCfg();
        List<String> pool = cfg.intrinsicPool;
        int count = cfg.intrinsicCount;

        // Registry misses are filtered out and repeats are removed, so each pool entry counts once
        // in the draw.
        List<ManasSkill> allSkills = pool.stream()
                .map(s -> SkillAPI.getSkillRegistry().get(ResourceLocation.parse(s)))
                .filter(Objects::nonNull)
                .distinct()
                .toList();

        List<ManasSkill> selected = new ArrayList<>();
        var random = entity.getRandom();

        // Repeated picks are discarded and the loop retries, stopping at min(count, pool size).
        // With count 2 and a pool size of 4, it keeps drawing until two different skills are held.
        // An empty pool skips the loop.
        while (selected.size() < Math.min(count, allSkills.size())) {
            ManasSkill skill = allSkills.get(random.nextInt(allSkills.size()));
            if (!selected.contains(skill)) selected.add(skill);
        }

        return selected;
    }
}
