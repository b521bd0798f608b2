/*
 * Defines the entry chimera stage, built directly on DefaultRace at intermediate difficulty.
 * Normal and harvest festival evolution lead to the greater chimera, while awakening jumps
 * straight to the golden chimera. The race respawns in the overworld on grass. Intrinsic skills
 * are drawn from the LesserChimera config pool with a fixed number of random draws.
 */
package com.github.ixrotro.trnightmare.race.chimerarace;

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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LesserChimeraRace extends DefaultRace {

    private ChimeraConfig.LesserChimera cfg;

    public LesserChimeraRace(Difficulty difficulty) {
        super(difficulty);
    }

    public LesserChimeraRace() {
        this(Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

    private ChimeraConfig.LesserChimera getCfg() {
        if (cfg == null) {
            ChimeraConfig full = ConfigRegistry.getConfig(ChimeraConfig.class);
            // When the registry returns no ChimeraConfig, a fresh LesserChimera with its own
            // default values is cached instead, so later calls reuse that fallback.
            cfg = full != null ? full.LesserChimera : new ChimeraConfig.LesserChimera();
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

    // --- evolutions ---

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.GREATER_CHIMERA.get();
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance previous, LivingEntity entity) {
        // Awakening skips the greater chimera stage, unlike the other two evolution paths.
        return NeoNightmareRaces.GOLDEN_CHIMERA.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.GREATER_CHIMERA.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Only the greater chimera is listed here, though awakening can also yield the golden
        // chimera.
        return List.of(NeoNightmareRaces.GREATER_CHIMERA.get());
    }

    // --- dimension & intrinsic skills ---

    public Pair<ResourceKey<Level>, BlockState> getRespawnDimension(ManasRaceInstance previous, LivingEntity entity) {
        // Fixed for every instance and entity: the overworld, paired with a default grass block
        // state.
        return Pair.of(Level.OVERWORLD, Blocks.GRASS_BLOCK.defaultBlockState());
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        ChimeraConfig.LesserChimera cfg = getCfg();
        List<String> pool = cfg.intrinsicPool;
        int count = cfg.intrinsicCount;

        // There is no distinct step here, so a skill id listed twice appears twice in allSkills
        // and is drawn more often.
        List<ManasSkill> allSkills = pool.stream()
            .map(id -> SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)))
            .filter(Objects::nonNull)
            .toList();

        List<ManasSkill> selected = new ArrayList<>();
        RandomSource random = entity.getRandom();
        // Makes exactly min(count, allSkills.size()) draws and skips repeats without redrawing, so
        // the result can be shorter than that. With three candidates and a count of 3, draws A, A,
        // B return [A, B].
        for (int i = 0; i < Math.min(count, allSkills.size()); i++) {
            ManasSkill skill = allSkills.get(random.nextInt(allSkills.size()));
            if (!selected.contains(skill)) selected.add(skill);
        }
        return selected;
    }
}
