/*
 * Defines the second chimera stage. It reads its GreaterChimera config section lazily from
 * ConfigRegistry, returns Golden Chimera from every forward evolution hook and lists Lesser
 * Chimera as its only predecessor. Evolving costs config-driven EP plus five enchanted golden
 * apples. Awakening is inherited from LesserChimeraRace, which also returns Golden Chimera.
 */
package com.github.ixrotro.trnightmare.race.chimerarace;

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
 * Second chimera stage, between Lesser and Golden Chimera. The no-arg constructor uses EASY
 * difficulty.
 */
public class GreaterChimeraRace extends LesserChimeraRace {

    /**
     * Separate from LesserChimeraRace's private cfg; it holds the GreaterChimera section once
     * getCfg succeeds.
     */
    private ChimeraConfig.GreaterChimera cfg;

    public GreaterChimeraRace(Difficulty difficulty) {
        super(difficulty);
    }

    public GreaterChimeraRace() {
        this(Difficulty.EASY);
        // Only the no-arg constructor applies attribute modifiers; the Difficulty constructor
        // leaves that to the caller.
        this.applyDefaultAttributeModifiers();
    }

    private ChimeraConfig.GreaterChimera getCfg() {
        // Caches only once ChimeraConfig is registered. Until then it returns null, and the next
        // call tries again.
        if (cfg == null && ConfigRegistry.getConfig(ChimeraConfig.class) != null) {
            ChimeraConfig full = ConfigRegistry.getConfig(ChimeraConfig.class);
            cfg = full.GreaterChimera;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Unlike the parent, this can return null while ChimeraConfig is unregistered, because
        // getCfg has no default fallback.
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
        // Default and harvest-festival evolutions both lead to Golden Chimera, matching the single
        // entry in getNextEvolutions.
        return NeoNightmareRaces.GOLDEN_CHIMERA.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.GOLDEN_CHIMERA.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.GOLDEN_CHIMERA.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Only this stage overrides getPreviousEvolutions here; Lesser Chimera is its sole listed
        // predecessor.
        return List.of(NeoNightmareRaces.LESSER_CHIMERA.get());
    }

    // --- evolution requirements ---

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP cost comes from config, and the apple cost is fixed at 5. The two weights total
        // 100.
        ChimeraConfig.GreaterChimera cfg = getCfg();
        // Map.of builds an immutable map and throws on duplicate keys, so the two requirements
        // must stay distinct.
        return Map.of(
            new EvolutionRequirement.EPRequirement(cfg.epRequirement),
            Float.valueOf(50),
            new EvolutionRequirement.ItemConsumeRequirement(Items.ENCHANTED_GOLDEN_APPLE, 5),
            Float.valueOf(50)
        );
    }
}
