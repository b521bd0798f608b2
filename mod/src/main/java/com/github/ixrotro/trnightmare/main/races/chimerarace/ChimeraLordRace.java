/*
 * Defines the fourth chimera stage. It reads its settings lazily from the ChimeraLord section of
 * ChimeraConfig, points every forward evolution query at the divine chimera and the backward one
 * at the golden chimera, and weights six evolution requirements. Its intrinsic skills are a random
 * draw, with no repeats, from the configured pool of skill ids. Because getCfg is private, a call
 * that reaches getIntrinsicSkills through a subclass's super call still reads this class's
 * section, not the subclass's.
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
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The Chimera Lord form. Configurable via {@code ChimeraConfig.ChimeraLord}.
 * Extends {@link GoldenChimeraRace}.
 * Evolves into {@link DivineChimeraRace}.
 */
public class ChimeraLordRace extends GoldenChimeraRace {

    /**
     * Cached config section. It stays null until getCfg first runs, and it hides the same-named
     * private fields of the parent classes.
     */
    private ChimeraConfig.ChimeraLord cfg;

    public ChimeraLordRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * The no-argument form uses HARD. Only this path applies the default attribute modifiers; the
     * difficulty constructors shown here just pass the difficulty up.
     */
    public ChimeraLordRace() {
        this(Difficulty.HARD);
        applyDefaultAttributeModifiers();
    }

    private ChimeraConfig.ChimeraLord getCfg() {
        if (cfg == null) {
            ChimeraConfig full = ConfigRegistry.getConfig(ChimeraConfig.class);
            cfg = full.ChimeraLord;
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
        return NeoNightmareRaces.DIVINE_CHIMERA.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.DIVINE_CHIMERA.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.DIVINE_CHIMERA.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.GOLDEN_CHIMERA.get());
    }

    /**
     * The six weights sum to 100 (20 + 20 + four times 15). The EP threshold here is a fixed
     * 2,000,000 rather than a config value.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of(
                new EvolutionRequirement.EPRequirement(2_000_000D), 20F,
                new EvolutionRequirement.BossRequirement(5), 20F,
                new EvolutionRequirement.ItemConsumeRequirement(Items.ENCHANTED_GOLDEN_APPLE, 10), 15F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ROYAL_BLOOD.get(), 15), 15F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), 15), 15F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DRAGON_ESSENCE.get(), 15), 15F
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        var cfg = getCfg();
        List<String> pool = cfg.intrinsicPool;
        int count = cfg.intrinsicCount;

        // Ids that resolve to null are dropped and distinct removes repeats, so each entry is
        // unique and the loop below can always reach its bound.
        List<ManasSkill> allSkills = pool.stream()
                .map(s -> SkillAPI.getSkillRegistry().get(ResourceLocation.parse(s)))
                .filter(Objects::nonNull)
                .distinct()
                .toList();

        List<ManasSkill> selected = new ArrayList<>();
        var random = entity.getRandom();

        // Draws with replacement until min(count, pool size) distinct skills are held. For
        // example, count 3 with 5 valid ids yields 3 skills, and count 5 with 2 ids yields both.
        // An empty pool makes the bound 0, so nextInt is never called with 0.
        while (selected.size() < Math.min(count, allSkills.size())) {
            ManasSkill skill = allSkills.get(random.nextInt(allSkills.size()));
            if (!selected.contains(skill)) selected.add(skill);
        }

        return selected;
    }
}
