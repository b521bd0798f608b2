/*
 * Defines a final-tier dragon race with no evolutions before or after it. Its settings are read
 * once from the DivineVoidDragon section of the shared dragon config and then cached. That section
 * is reused as the default race config and as the source of the single EP threshold for reaching
 * it. Skills are a fixed list covering regeneration and void resistance.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class DivineVoidDragonRace extends DragonRaceBase {

    private DragonConfig.DivineVoidDragon cfg;

    public DivineVoidDragonRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public DivineVoidDragonRace() {
        this(ManasRace.Difficulty.HARD);
        // The no-argument constructor adds default attribute modifiers; the difficulty constructor
        // does not.
        this.applyDefaultAttributeModifiers();
    }

    private DragonConfig.DivineVoidDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // Falls back to a new default section when the registry returns null; the result is
            // cached either way.
            cfg = full != null ? full.DivineVoidDragon : new DragonConfig.DivineVoidDragon();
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
        // EP is the sole requirement, so it carries the full weight of 100.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100.0f
        );
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance ins, LivingEntity e) {
        // A new list per call; the last two skills come from this mod's registries rather than
        // tensura's.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());
        skills.add(ExtraSkills.INFINITE_REGENERATION.get());
        skills.add(com.github.ixrotro.trnightmare.registry.ExtraSkills.VOID_RESISTANCE.get());
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return skills;
    }
}
