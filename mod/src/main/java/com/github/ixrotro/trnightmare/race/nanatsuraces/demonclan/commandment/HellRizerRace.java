/*
 * One of the four terminal branches reached from HIGH_CLASS_DEMON: its next-evolution list is
 * empty and its default, awakening and harvest festival targets are all null. It caches the
 * HellRizer section of DemonClanConfig through its own getCfg, which feeds getDefaultConfig and
 * the requirement map. Majin status comes from HighClassDemonRace's inherited isMajin, which
 * returns true.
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
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

public class HellRizerRace extends HighClassDemonRace {
    /**
     * Separate from the parent classes' private caches; only this class's methods see the
     * HellRizer section.
     */
    private DemonClanConfig.HellRizer cfg;
    private DemonClanConfig.HellRizer getCfg() {
        // The registry is consulted once; afterwards the cached section is returned.
        if (this.cfg == null) {
            DemonClanConfig full = ConfigRegistry.getConfig(DemonClanConfig.class);
            this.cfg = full.HellRizer;
        }
        return this.cfg;
    }

    public HellRizerRace() { this.applyDefaultAttributeModifiers(); }

    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    public Alignment getAlignment() { return Alignment.MAJIN; }

    /**
     * Replaces rather than extends the HighClassDemonRace list, since super is not called;
     * TenCommandmentRace grants the same five skills.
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
     * With this returning null, MidClassDemonRace's delegating awakening and harvest festival
     * methods would already give null; the two overrides below return null directly instead of
     * relying on that delegation.
     */
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    /**
     * Built like the earlier stages: two requirements at 50f each, with thresholds read from the
     * HellRizer section.
     */
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity player) {
        DemonClanConfig.HellRizer cfg = this.getCfg();
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.epRequirement), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), cfg.essenceRequirement), 50f
        );
    }

}
