/*
 * Defines the chimera stage between the golden chimera and the divine chimera. It reads its
 * settings from the ChimeraLord section of the shared chimera config, names the divine chimera as
 * its only next form and the golden chimera as its previous one, and weighs six evolution
 * requirements. Intrinsic skills are drawn at random from the configured pool using the entity's
 * own random source. The returned list is mutable, so a subclass can extend it.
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
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public class ChimeraLordRace extends GoldenChimeraRace {

    /**
     * Cached on the first getCfg call. It is private, so each chimera subclass keeps its own
     * separate cache.
     */
    private ChimeraConfig.ChimeraLord cfg;

    public ChimeraLordRace(Difficulty difficulty) {
        super(difficulty);
    }

    public ChimeraLordRace() {
        // Only this no-argument path applies the default attribute modifiers. The
        // difficulty-taking constructor leaves that out, so a subclass's own no-argument
        // constructor applies them once.
        this(Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Private, so a subclass whose getIntrinsicSkills calls super still reads the ChimeraLord
     * section through this method.
     */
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

    // --- evolutions ---

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.DIVINE_CHIMERA.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.DIVINE_CHIMERA.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.DIVINE_CHIMERA.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.GOLDEN_CHIMERA.get());
    }

    // --- evolution requirements ---

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The weights add up to 100 (20 + 20 + 4 × 15).
        return Map.of(
            new EvolutionRequirement.EPRequirement(2_000_000),
            Float.valueOf(20),
            new EvolutionRequirement.BossRequirement(5),
            Float.valueOf(20),
            new EvolutionRequirement.ItemConsumeRequirement(Items.ENCHANTED_GOLDEN_APPLE, 10),
            Float.valueOf(15),
            new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ROYAL_BLOOD.get(), 15),
            Float.valueOf(15),
            new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), 15),
            Float.valueOf(15),
            new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DRAGON_ESSENCE.get(), 15),
            Float.valueOf(15)
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        ChimeraConfig.ChimeraLord cfg = getCfg();
        List<String> pool = cfg.intrinsicPool;
        int count = cfg.intrinsicCount;

        // Unknown ids are dropped by the null filter and repeats by distinct, so every entry is a
        // different skill. That is what lets the redraw loop below reach its target.
        List<ManasSkill> allSkills = pool.stream()
            .map(id -> SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)))
            .filter(Objects::nonNull)
            .distinct()
            .toList();

        List<ManasSkill> selected = new ArrayList<>();
        RandomSource random = entity.getRandom();
        // Redraws until min(count, pool size) different skills are held. For example, 5 configured
        // ids with one unknown and a count of 3 give 4 candidates, and the loop stops after 3
        // unique picks. A count of zero or less, or an empty pool, returns an empty list.
        while (selected.size() < Math.min(count, allSkills.size())) {
            ManasSkill skill = allSkills.get(random.nextInt(allSkills.size()));
            if (!selected.contains(skill)) selected.add(skill);
        }
        // Returned as a mutable ArrayList, which DivineChimeraRace relies on when it appends to
        // this result.
        return selected;
    }
}
