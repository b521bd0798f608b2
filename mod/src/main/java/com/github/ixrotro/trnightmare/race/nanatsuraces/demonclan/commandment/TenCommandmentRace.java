/*
 * Terminal demon clan branch reached from HIGH_CLASS_DEMON that, unlike HellRizerRace, reports
 * itself as both divine and majin. Settings come lazily from the TenCommandment section of
 * DemonClanConfig via getCfg, feeding getDefaultConfig and the requirement map. Its evolution
 * methods return an empty list or null, so no further race follows. Its is override narrows tag
 * matching to the divine race tag.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan.commandment;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan.HighClassDemonRace;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public class TenCommandmentRace extends HighClassDemonRace {
    /**
     * Own private cache; the parent's HighClassDemon cache is untouched by this class.
     */
    private DemonClanConfig.TenCommandment cfg;
    private DemonClanConfig.TenCommandment getCfg() {
        // Only the first call reads ConfigRegistry; afterwards the same section object is
        // returned.
        if (this.cfg == null) {
            DemonClanConfig full = ConfigRegistry.getConfig(DemonClanConfig.class);
            this.cfg = full.TenCommandment;
        }
        return this.cfg;
    }

    public TenCommandmentRace() { this.applyDefaultAttributeModifiers(); }

    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    public Alignment getAlignment() { return Alignment.MAJIN; }
    /**
     * Among these demon races only this class overrides isDivine; isMajin repeats the inherited
     * true explicitly.
     */
    public boolean isDivine() { return true; }
    public boolean isMajin() { return true; }

    /**
     * Same five skills as HellRizerRace, in a fresh mutable list per call; none of
     * HighClassDemonRace's skills are included because super is not called.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
        list.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());

        return list;
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.HIGH_CLASS_DEMON.get());
    }

    /**
     * A null default alone would make MidClassDemonRace's delegating methods yield null as well;
     * the two overrides below return null directly.
     */
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    /**
     * Two requirements weighted 50f each, totalling 100f, with thresholds from the TenCommandment
     * section.
     */
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity player) {
        DemonClanConfig.TenCommandment cfg = this.getCfg();
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.epRequirement), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), cfg.essenceRequirement), 50f
        );
    }

    // Only the divine race tag is reported as matching
    public boolean is(@Nullable TagKey<ManasRace> tag) { return tag != null && tag.equals(TensuraRaceTags.DIVINE); }

}
