/*
 * Defines the chimera stage reached from the greater chimera and leading to the chimera lord, at
 * intermediate difficulty by default. Its settings come lazily from the GoldenChimera section of
 * the chimera config. Its evolution needs four essence or blood items, weighted equally. Its
 * intrinsic skills are a random, duplicate-free subset of a configured pool.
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
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class GoldenChimeraRace extends GreaterChimeraRace {

    /**
     * Filled lazily by getCfg. It is private, so ChimeraLordRace and DivineChimeraRace keep their
     * own caches and their skill methods never read this section.
     */
    private ChimeraConfig.GoldenChimera cfg;

    public GoldenChimeraRace(Difficulty difficulty) {
        super(difficulty);
    }

    public GoldenChimeraRace() {
        // INTERMEDIATE rather than the HARD used by the later chimera stages.
        this(Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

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

    // --- evolutions ---

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        // The default and harvest festival paths both lead to the chimera lord, the same single
        // race that getNextEvolutions lists.
        return NeoNightmareRaces.CHIMERA_LORD.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.CHIMERA_LORD.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.CHIMERA_LORD.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.GREATER_CHIMERA.get());
    }

    // --- evolution requirements ---

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Four requirements of 10 items each at weight 25, summing to 100.
        return Map.of(
            new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), 10),
            Float.valueOf(25),
            new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DRAGON_ESSENCE.get(), 10),
            Float.valueOf(25),
            new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), 10),
            Float.valueOf(25),
            new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ROYAL_BLOOD.get(), 10),
            Float.valueOf(25)
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        ChimeraConfig.GoldenChimera cfg = getCfg();
        List<String> pool = cfg.intrinsicPool;
        int count = cfg.intrinsicCount;

        // Registry lookups that return null are filtered out and repeats are removed, so allSkills
        // holds only distinct skills.
        List<ManasSkill> allSkills = pool.stream()
            .map(id -> SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)))
            .filter(Objects::nonNull)
            .distinct()
            .toList();

        List<ManasSkill> selected = new ArrayList<>();
        RandomSource random = entity.getRandom();
        // Keeps drawing until min(count, allSkills.size()) distinct skills are chosen. With 6
        // candidates and a count of 2, two different skills come back in draw order. An empty pool
        // or a count of zero or less ends at once with an empty list.
        while (selected.size() < Math.min(count, allSkills.size())) {
            ManasSkill skill = allSkills.get(random.nextInt(allSkills.size()));
            if (!selected.contains(skill)) selected.add(skill);
        }
        // A mutable ArrayList, not the immutable list that toList builds.
        return selected;
    }
}
