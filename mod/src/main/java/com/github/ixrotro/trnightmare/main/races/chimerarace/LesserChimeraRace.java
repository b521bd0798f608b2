/*
 * Defines the first chimera stage on top of DefaultRace, with INTERMEDIATE as its no-argument
 * difficulty and settings from the LesserChimera section of ChimeraConfig. It evolves to the
 * greater chimera both by default and at the harvest festival, while awakening jumps straight to
 * the golden chimera. Its intrinsic skills are a random pick from the configured pool, drawn a
 * fixed number of times.
 */
package com.github.ixrotro.trnightmare.main.races.chimerarace;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.ChimeraConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The starting Chimera form. Configurable via {@code ChimeraConfig.LesserChimera}.
 */
public class LesserChimeraRace extends DefaultRace {

    /**
     * Cached section. The later subclasses hold their own private fields rather than sharing this
     * one.
     */
    private ChimeraConfig.LesserChimera cfg;

    public LesserChimeraRace(Difficulty difficulty) {
        super(difficulty);
    }

    public LesserChimeraRace() {
        this(Difficulty.INTERMEDIATE);
        applyDefaultAttributeModifiers();
    }

    private ChimeraConfig.LesserChimera getCfg() {
        if (cfg == null) {
            ChimeraConfig full = ConfigRegistry.getConfig(ChimeraConfig.class);
            cfg = full.LesserChimera;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    public Alignment getAlignment() {
        return Alignment.DEFAULT;
    }

    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.GREATER_CHIMERA.get();
    }

    /**
     * Awakening skips the greater stage and goes directly to the golden chimera.
     */
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.GOLDEN_CHIMERA.get();
    }

    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.GREATER_CHIMERA.get();
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.GREATER_CHIMERA.get());
    }

    public Pair<ResourceKey<Level>, BlockState> getRespawnDimension(ManasRaceInstance previous, LivingEntity entity) {
        return Pair.of(Level.OVERWORLD, Blocks.GRASS_BLOCK.defaultBlockState());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        var cfg = getCfg();
        List<String> pool = cfg.intrinsicPool;
        int count = cfg.intrinsicCount;

        // There is no distinct step here, so an id listed twice appears twice and is twice as
        // likely to be drawn.
        List<ManasSkill> allSkills = pool.stream()
                .map(s -> SkillAPI.getSkillRegistry().get(ResourceLocation.parse(s)))
                .filter(Objects::nonNull)
                .toList();

        List<ManasSkill> selected = new ArrayList<>();
        var random = entity.getRandom();

        // Makes exactly min(count, pool size) draws and skips a repeat instead of retrying, so
        // fewer than count skills can come back. For example, with count 2 and a pool of 3,
        // drawing the same skill twice returns one. An empty pool runs zero iterations, so nextInt
        // is never called with 0.
        for (int i = 0; i < Math.min(count, allSkills.size()); i++) {
            ManasSkill skill = allSkills.get(random.nextInt(allSkills.size()));
            if (!selected.contains(skill)) selected.add(skill);
        }

        return selected;
    }
}
