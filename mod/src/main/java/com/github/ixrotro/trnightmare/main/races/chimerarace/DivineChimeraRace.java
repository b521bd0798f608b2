/*
 * Defines the final chimera stage. Every forward evolution query returns null, an empty list or an
 * empty requirement map, and the only link back is to the chimera lord. Settings come lazily from
 * the DivineChimera section of ChimeraConfig, and its intrinsic skills stack on top of the chimera
 * lord's draw.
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
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The Divine Chimera form. Configurable via {@code ChimeraConfig.DivineChimera}.
 * Final form with no further evolutions.
 * Extends {@link ChimeraLordRace}.
 */
public class DivineChimeraRace extends ChimeraLordRace {

    /**
     * This class keeps its own cached section, separate from the field of the same name in
     * ChimeraLordRace.
     */
    private ChimeraConfig.DivineChimera cfg;

    public DivineChimeraRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Follows the same pattern as the parent: HARD difficulty, with default attribute modifiers
     * applied only on this no-argument path.
     */
    public DivineChimeraRace() {
        this(Difficulty.HARD);
        applyDefaultAttributeModifiers();
    }

    private ChimeraConfig.DivineChimera getCfg() {
        if (cfg == null) {
            ChimeraConfig full = ConfigRegistry.getConfig(ChimeraConfig.class);
            cfg = full.DivineChimera;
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
        return null;
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return null;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.CHIMERA_LORD.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        var cfg = getCfg();
        // super resolves through ChimeraLordRace's private getCfg, so this first draw uses the
        // ChimeraLord pool and count. It returns an ArrayList, which is why the add and addAll
        // calls below work.
        List<ManasSkill> list = super.getIntrinsicSkills(instance, entity);
        list.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());

        List<String> pool = cfg.intrinsicPool;
        int count = cfg.intrinsicCount;

        // A second, independent draw from the DivineChimera pool, with the same null filtering and
        // de-duplication.
        List<ManasSkill> allSkills = pool.stream()
                .map(s -> SkillAPI.getSkillRegistry().get(ResourceLocation.parse(s)))
                .filter(Objects::nonNull)
                .distinct()
                .toList();

        List<ManasSkill> selected = new ArrayList<>();
        var random = entity.getRandom();

        // Runs the same bounded loop as the parent, and picks are unique within this pool only.
        // The result is the lord picks, then the divine ki release skill, then these picks. With a
        // lord count of 2 and a divine count of 1, four skills come back.
        while (selected.size() < Math.min(count, allSkills.size())) {
            ManasSkill skill = allSkills.get(random.nextInt(allSkills.size()));
            if (!selected.contains(skill)) selected.add(skill);
        }

        list.addAll(selected);
        return list;
    }
}
