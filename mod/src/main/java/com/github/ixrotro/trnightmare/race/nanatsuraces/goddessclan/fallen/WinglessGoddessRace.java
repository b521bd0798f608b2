/*
 * Defines the wingless goddess, a fallen branch off the higher goddess that sits between it and
 * the nameless goddess. The nameless goddess is the only next race and the target of every
 * evolution path, and the alignment is fixed to majin. The class subclasses the higher goddess but
 * overrides its config, evolution lists and intrinsic skills. Settings come from the wingless
 * config section, held both in a static field that the later stage reads for its totals and in a
 * lazily cached instance field used here.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.fallen;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.HigherClassGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.MediumClassGoddessRace;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class WinglessGoddessRace extends HigherClassGoddessRace {

    /**
     * Loaded at class initialisation. The brother-of-chaos race adds both its holy and daemon
     * requirements to its own.
     */
    public static GoddessClanConfig.WinglessGoddess CONFIG = ConfigRegistry.getConfig(GoddessClanConfig.class).WinglessGoddess;

    public WinglessGoddessRace() {
        applyDefaultAttributeModifiers();
    }

    @Override
    public Alignment getAlignment() {
        return Alignment.MAJIN;
    }

    private GoddessClanConfig.WinglessGoddess cfg; // Lazily loaded section of the goddess clan config

    /**
     * Caches the wingless section on first use. getDefaultConfig and getEvolutionRequirements both
     * go through it.
     */
    private GoddessClanConfig.WinglessGoddess getCfg() {
        if (cfg == null) {
            var full = ConfigRegistry.getConfig(GoddessClanConfig.class);
            this.cfg = full.WinglessGoddess;
        }
        return cfg;
    }
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasRace> races = new ArrayList();
        races.add(NeoNightmareRaces.NAMELESS_GODDESS.get());
        return races;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasRace> races = new ArrayList();
        races.add(NeoNightmareRaces.HIGH_GODDESS.get());
        return races;
    }

    /**
     * ExtraSkills here is the mod's own registry, not the tensura one the higher class imports,
     * and only one skill is listed.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasSkill> skills = new ArrayList();
        skills.add(ExtraSkills.HOLY_DEMONIC_INVERSION.get());
        return skills;
    }

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.NAMELESS_GODDESS.get();
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.NAMELESS_GODDESS.get();
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.NAMELESS_GODDESS.get();
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // The weights 34, 33 and 33 sum to 100. Holy essence totals this, medium and higher
        // requirements, so hypothetical values of 4, 5 and 10 give 19. Daemon essence uses this
        // stage's value alone.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 34.0F,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.HOLY_ESSENCE.get(), getCfg().essenceRequirementHoly + MediumClassGoddessRace.CONFIG.essenceRequirementHoly + HigherClassGoddessRace.CONFIG.essenceRequirementHoly), 33.0F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), getCfg().essenceRequirementDaemon), 33.0F);
    }
}
