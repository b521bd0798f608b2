/*
 * Defines the second chimera stage, with EASY as its no-argument difficulty, linking back to the
 * lesser chimera and forward to the golden chimera. It reads the GreaterChimera section of
 * ChimeraConfig lazily. It declares no intrinsic-skill override, so getIntrinsicSkills falls
 * through to LesserChimeraRace, whose private getCfg reads the LesserChimera pool and count.
 */
package com.github.ixrotro.trnightmare.main.races.chimerarace;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.ChimeraConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The Greater Chimera form. Configurable via {@code ChimeraConfig.GreaterChimera}.
 * Extends {@link LesserChimeraRace}.
 * Evolves into {@link GoldenChimeraRace}.
 */
public class GreaterChimeraRace extends LesserChimeraRace {

    /**
     * Cached section, null until getCfg first runs.
     */
    private ChimeraConfig.GreaterChimera cfg;

    public GreaterChimeraRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Only the no-argument path applies the default attribute modifiers.
     */
    public GreaterChimeraRace() {
        this(Difficulty.EASY);
        applyDefaultAttributeModifiers();
    }

    private ChimeraConfig.GreaterChimera getCfg() {
        if (cfg == null) {
            ChimeraConfig full = ConfigRegistry.getConfig(ChimeraConfig.class);
            cfg = full.GreaterChimera;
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
        // The default and the harvest festival evolutions both go to the golden chimera.
        return NeoNightmareRaces.GOLDEN_CHIMERA.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.GOLDEN_CHIMERA.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.GOLDEN_CHIMERA.get());
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.LESSER_CHIMERA.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Unlike the fixed thresholds in later stages, the EP target comes from the config's
        // epRequirement. The two weights of 50 sum to 100, and the apple entry asks for 5.
        var cfg = getCfg();
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.epRequirement), 50F,
                new EvolutionRequirement.ItemConsumeRequirement(Items.ENCHANTED_GOLDEN_APPLE, 5), 50F
        );
    }
}
