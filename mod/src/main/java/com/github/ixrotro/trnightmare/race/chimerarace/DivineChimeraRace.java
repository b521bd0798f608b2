/*
 * Defines the final chimera stage: it has no further evolution, comes only from the chimera lord,
 * needs only 2,000,000 EP to reach, and reports itself as belonging to the divine race tag. Its
 * intrinsic skills stack three sources in order. First come the lord's random picks from the
 * ChimeraLord pool, then the fixed divine ki release skill, then random picks from its own
 * DivineChimera pool.
 */
package com.github.ixrotro.trnightmare.race.chimerarace;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.ChimeraConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class DivineChimeraRace extends ChimeraLordRace {

    /**
     * Separate from the ChimeraLord cache in the parent, which stays private to that class.
     */
    private ChimeraConfig.DivineChimera cfg;

    public DivineChimeraRace(Difficulty difficulty) {
        super(difficulty);
    }

    public DivineChimeraRace() {
        this(Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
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

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        // Null here and in the harvest festival variant, together with the empty next-evolution
        // list, marks this as the end of the chain.
        return null;
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return null;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.CHIMERA_LORD.get());
    }

    // --- evolution requirements ---

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // A single requirement carrying the whole weight of 100.
        return Map.of(
            new EvolutionRequirement.EPRequirement(2_000_000),
            Float.valueOf(100)
        );
    }

    // --- intrinsic skills: add fixed skills + pool ---

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        ChimeraConfig.DivineChimera cfg = getCfg();
        // Runs ChimeraLordRace's version, which reads the ChimeraLord pool through its own private
        // getCfg. It returns a mutable list that this method then extends.
        List<ManasSkill> skills = super.getIntrinsicSkills(instance, entity);

        skills.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());

        List<String> pool = cfg.intrinsicPool;
        int count = cfg.intrinsicCount;

        // Same filtering as the parent: unknown ids are dropped and repeats removed, so the redraw
        // loop can reach its target.
        List<ManasSkill> allSkills = pool.stream()
            .map(id -> SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)))
            .filter(Objects::nonNull)
            .distinct()
            .toList();

        List<ManasSkill> selected = new ArrayList<>();
        RandomSource random = entity.getRandom();
        // Uniqueness is checked only within this pool's picks, not against the lord picks already
        // in skills.
        while (selected.size() < Math.min(count, allSkills.size())) {
            ManasSkill skill = allSkills.get(random.nextInt(allSkills.size()));
            if (!selected.contains(skill)) selected.add(skill);
        }
        skills.addAll(selected);
        return skills;
    }

    public boolean is(TagKey<ManasRace> key) {
        // Answers true for the divine tag alone; every other tag, and null, gives false.
        return key != null && key.equals(TensuraRaceTags.DIVINE);
    }
}
