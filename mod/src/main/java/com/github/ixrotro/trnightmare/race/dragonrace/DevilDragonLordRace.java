/*
 * Defines a final-tier dragon race with no evolutions either way, since every evolution lookup
 * returns null or an empty list. Its settings come from the DevilDragonLord section of the shared
 * dragon config, fetched on first use and cached. That section serves as the race's default config
 * and supplies the EP and Daemon Essence amounts needed to reach it. Skills are a fixed list
 * rather than a random pick.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class DevilDragonLordRace extends DragonRaceBase {

    private DragonConfig.DevilDragonLord cfg;

    public DevilDragonLordRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public DevilDragonLordRace() {
        this(ManasRace.Difficulty.HARD);
        // Only this no-argument constructor applies the default attribute modifiers; the
        // difficulty constructor skips them.
        this.applyDefaultAttributeModifiers();
    }

    private DragonConfig.DevilDragonLord getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // If the registry has no DragonConfig yet, a fresh default section is cached instead,
            // and this instance does not read the registry again.
            cfg = full != null ? full.DevilDragonLord : new DragonConfig.DevilDragonLord();
        }
        return cfg;
    }

    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance ins, LivingEntity e) { return null; }
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance ins, LivingEntity e) { return null; }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance ins, LivingEntity e) { return List.of(); }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance ins, LivingEntity e) { return List.of(); }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance ins, LivingEntity e) {
        // Two requirements weighted 50 each, totalling 100: the configured EP and consuming the
        // configured number of Daemon Essence.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 50.0f,
                new EvolutionRequirement.ItemConsumeRequirement(
                        TensuraMobDropItems.DAEMON_ESSENCE.get(),
                        getCfg().getDaemonEssenceRequirement()), 50.0f
        );
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance ins, LivingEntity e) {
        // Builds a new mutable list on every call; the last two entries come from this mod's skill
        // registry, not the tensura one.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());
        skills.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
        skills.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DRAGON_POSSESSION.get());
        return skills;
    }
}
