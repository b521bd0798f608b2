/*
 * Defines the Jedidiah race, which evolves from Disciple and ends its branch: it offers no default
 * evolution and no next evolutions of its own. It keeps no static CONFIG, so every setting,
 * including its intrinsic skills, comes from the Jedidiah section of VScholarConfig through the
 * lazily cached getCfg. Its tag check reports membership in the divine race tag alone.
 */
package com.github.ixrotro.trnightmare.race.scholar_line.hermit;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.VScholarConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class JedidiahRace extends DiscipleRace {
    /**
     * The only config holder in this class, filled on first use by getCfg.
     */
    private VScholarConfig.Jedidiah cfg;

    private VScholarConfig.Jedidiah getCfg() {
        if (cfg == null) {
            var full = ConfigRegistry.getConfig(VScholarConfig.class);
            cfg = full.Jedidiah;
        }
        return cfg;
    }

    public JedidiahRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public JedidiahRace() {
        this(ManasRace.Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {

        // No default evolution; null from this getter marks the end of the line.
        return null;
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        // List.of gives an immutable empty list, unlike the mutable ArrayLists the other races of
        // this line return, so callers cannot add to it.
        List<ManasRace> list = List.of();

        return list;
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // A single EP entry with weight 100, the threshold taken from the Jedidiah section.
        return Map.of((EvolutionRequirement) new EvolutionRequirement.EPRequirement(this.getCfg().epRequirement), 100.0F
        );
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        // Disciple is the only race listed as leading here.
        return List.of(NeoNightmareRaces.DISCIPLE.get());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();

        // Reads through getCfg rather than a static field; unknown skill ids are skipped and
        // config order is kept.
        for (String key : this.getCfg().getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(key))) skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(key)));
        }

        return skills;
    }

    /**
     * Consults no parent check: it returns true only for TensuraRaceTags.DIVINE, and false for
     * null or any other tag.
     */
    public boolean is(TagKey<ManasRace> tag) {
        return tag != null && tag.equals(TensuraRaceTags.DIVINE);
    }
}
