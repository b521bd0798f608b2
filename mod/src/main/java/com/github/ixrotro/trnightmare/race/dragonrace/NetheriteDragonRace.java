/*
 * Defines the netherite dragon race, the step after scrap dragon: its cached config section, its
 * evolution into divine netherite dragon, and its skills. Evolving needs EP and carried ancient
 * debris in equal weight, with both amounts taken from config. Its default difficulty is HARD
 * rather than EASY. The harvest-festival evolution reuses getDefaultEvolution, while
 * getNextEvolutions repeats the target by separate lookup.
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
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public class NetheriteDragonRace extends DragonRaceBase {
    /**
     * Cached NetheriteDragon section, filled lazily by getCfg.
     */
    private DragonConfig.NetheriteDragon cfg;

    public NetheriteDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * The no-argument form starts at HARD and is the only constructor that applies the default
     * attribute modifiers.
     */
    public NetheriteDragonRace() {
        this(Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Reads the registry once and caches the result; when no DragonConfig is registered, a freshly
     * built default NetheriteDragon section is kept instead.
     */
    private DragonConfig.NetheriteDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = (full != null) ? full.NetheriteDragon : new DragonConfig.NetheriteDragon();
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
        // Fixed target: divine netherite dragon for every entity.
        return NeoNightmareRaces.DIVINE_NETHERITE_DRAGON.get();
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity livingEntity) {
        return this.getDefaultEvolution(previous, livingEntity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Must name the same race as getDefaultEvolution, since it is looked up separately rather
        // than derived.
        return List.of(NeoNightmareRaces.DIVINE_NETHERITE_DRAGON.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Scrap dragon is the only predecessor.
        return List.of(NeoNightmareRaces.SCRAP_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // EP and ancient debris carrying are weighted 50 each, 100 in total. Being different
        // requirement types, they form distinct keys, so Map.of does not throw.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 50F,
                new EvolutionRequirement.ItemCarryingRequirement(Items.ANCIENT_DEBRIS, this.getCfg().getAncientDebrisRequirement()), 50F
        );
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Built fresh per call. It repeats the medium nether dragon's fire-themed skills and adds
        // ultraspeed regeneration from the extra skills registry.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());
        skills.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        skills.add(ResistanceSkills.HEAT_RESISTANCE.get());
        skills.add(IntrinsicSkills.FLAME_BREATH.get());
        skills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        // Fully qualified to tell the mod's IntrinsicSkills class apart from Tensura's imported
        // class of the same name.
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return skills;
    }
}
