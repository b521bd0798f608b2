/*
 * Second stage of the demon clan chain: it follows LOWER_CLASS_DEMON and leads only to
 * HIGH_CLASS_DEMON. getCfg loads the MidClassDemon section of DemonClanConfig once and caches it
 * for getDefaultConfig and the requirement map. The awakening and harvest festival evolutions
 * delegate to getDefaultEvolution, so a subclass that overrides only the default changes all three
 * targets.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.LowerClassDemonRace;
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

public class MidClassDemonRace extends LowerClassDemonRace {
    /**
     * Null until getCfg first runs; being private, subclasses cannot see it and keep their own
     * cache of their own section.
     */
    private DemonClanConfig.MidClassDemon cfg;
    private DemonClanConfig.MidClassDemon getCfg() {
        if (this.cfg == null) {
            // Only the first call reaches ConfigRegistry; the result stays in cfg for every later
            // call.
            DemonClanConfig full = ConfigRegistry.getConfig(DemonClanConfig.class);
            this.cfg = full.MidClassDemon;
        }
        return this.cfg;
    }
    public MidClassDemonRace() { this.applyDefaultAttributeModifiers(); }

    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    public Alignment getAlignment() { return Alignment.MAJIN; }
    public boolean isMajin() { return true; }

    /**
     * Returns a new mutable list per call holding just these two skills; nothing from
     * LowerClassDemonRace is merged in here.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());

        return list;
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.HIGH_CLASS_DEMON.get());
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.LOWER_CLASS_DEMON.get());
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {return NeoNightmareRaces.HIGH_CLASS_DEMON.get(); }

    /**
     * Dispatches to the runtime class's getDefaultEvolution: on a MidClassDemonRace it yields
     * HIGH_CLASS_DEMON, and on a HighClassDemonRace, which does not override this method, it
     * yields DEMON_KNIGHT.
     */
    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) { return getDefaultEvolution(instance, entity); }

    /**
     * Same target as getDefaultEvolution, so a subclass follows its own default.
     */
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return getDefaultEvolution(instance, entity); }

    /**
     * Two requirements weighted 50f each, total 100f; the EP and soul essence thresholds come from
     * epRequirement and essenceRequirement of the cached MidClassDemon section.
     */
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity player) {
        DemonClanConfig.MidClassDemon cfg = this.getCfg();
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.epRequirement), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), cfg.essenceRequirement), 50f
        );
    }
}
