/*
 * Defines the medium dragon race: its configuration section, the races it comes from and evolves
 * into, what evolving requires, and the intrinsic skills it grants. getCfg reads the config
 * lazily, and both getDefaultConfig and getEvolutionRequirements depend on it. The evolution
 * target branches on the living entity's state. The harvest-festival path and the next-evolution
 * list both reuse getDefaultEvolution, so all three always agree.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class MediumDragonRace extends DragonRaceBase {
    /**
     * Cached config section, null until getCfg first runs.
     */
    private DragonConfig.MediumDragon cfg;

    public MediumDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Only this no-argument constructor applies the default attribute modifiers after delegating
     * with EASY; the Difficulty constructor leaves that step out.
     */
    public MediumDragonRace() {
        this(Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Looks the section up on first use and caches it, so later calls skip the registry; when the
     * registry has no DragonConfig, a fresh default MediumDragon section is built and cached
     * instead.
     */
    private DragonConfig.MediumDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = (full != null) ? full.MediumDragon : new DragonConfig.MediumDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Vampiric infliction is checked before the curse, so an entity with both becomes a
        // greater thrall dragon. Only a cursed entity without infliction becomes a medium zombie
        // dragon, and an entity with neither becomes an arch dragon.
        if (this.hasVampiricInfliction(livingEntity)) {
            return NeoNightmareRaces.GREATER_THRALL_DRAGON.get();
        } else return this.hasCurse(livingEntity) ? NeoNightmareRaces.MEDIUM_ZOMBIE_DRAGON.get() : NeoNightmareRaces.ARCH_DRAGON.get();
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity livingEntity) {
        return this.getDefaultEvolution(previous, livingEntity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Holds the one race getDefaultEvolution picks for this entity; List.of throws if that
        // race is null.
        return List.of(this.getDefaultEvolution(previous, livingEntity));
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.LESSER_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // A single EP requirement carries the whole weight of 100, with its threshold taken from
        // config.
        return Map.of(new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 100.0F);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance previous, LivingEntity livingEntity) {
        // A new mutable list is built on every call, so a caller can change it without affecting
        // later results.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        // Fully qualified because the mod's own IntrinsicSkills class has the same simple name as
        // the imported Tensura one.
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return skills;
    }
}
