/*
 * Defines one axolotl race stage: its evolution links, intrinsic skills and evolution cost, all
 * tied to the SteelSpirit section of AxolotlConfig. getConfig is the hub. getDefaultConfig,
 * getIntrinsicSkills and the EP threshold all read through it, so a subclass that overrides
 * getConfig changes all three at once. The backward link goes through the registry compat lookup
 * and is null-checked. Every forward link resolves directly to the same single race.
 */
package com.github.ixrotro.trnightmare.race.custom.axolotl.knight;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.AxolotlConfig;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.AxolotlKnight;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Middle stage of the knight line. It evolves from the axolotl knight and only into the steel
 * spirit dragon, which extends this class.
 */
public class AxolotlSteelSpiritRace extends AxolotlKnight {

    /**
     * The implicit no-argument AxolotlKnight constructor runs first. The default attribute
     * modifiers are then applied for this stage.
     */
    public AxolotlSteelSpiritRace() {
        this.applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Returns the stage's AxoConfig as the default race config, so this follows whatever
        // getConfig returns, including in a subclass.
        return this.getConfig();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity living) {
        List<ManasRace> prevRaces = new ArrayList<>();
        ManasRace knight = ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
        // The compat lookup can yield null, so the knight is added only when it is found. If it is
        // missing, the list is empty rather than holding null.
        if (knight != null) prevRaces.add(knight);
        return prevRaces;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity living) {
        // This route, the awakening and harvest festival routes and getNextEvolutions all name the
        // same race, so no other target is reachable from this stage.
        return NeoNightmareRaces.AXOLOTL_STEEL_DRAGON.get();
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity living) {
        return NeoNightmareRaces.AXOLOTL_STEEL_DRAGON.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity living) {
        return NeoNightmareRaces.AXOLOTL_STEEL_DRAGON.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity living) {
        List<ManasRace> nextRaces = new ArrayList<>();
        nextRaces.add(NeoNightmareRaces.AXOLOTL_STEEL_DRAGON.get());
        return nextRaces;
    }

    /** The configured ids; unregistered ones are dropped without error. */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity living) {
        List<ManasSkill> skillList = new ArrayList<>();
        for (String skillString : this.getConfig().getIntrinsicSkills()) {
            // Each id is parsed twice, once for the check and once for the fetch. An id that
            // cannot be parsed throws here instead of being skipped.
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(skillString))) {
                skillList.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillString)));
            }
        }
        return skillList;
    }

    /** Each stage of the line returns its own section; the dragon stage overrides this. */
    public SalamanderConfig.AxoConfig getConfig() {
        return ConfigRegistry.getConfig(AxolotlConfig.class).SteelSpirit;
    }

    /** EP and the iron ingots weigh 50 each. The ingot count is read straight from the SteelSpirit section. */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Only the EP threshold goes through getConfig. The ingot count bypasses it, so a subclass
        // that overrides getConfig changes the EP needed but still asks for SteelSpirit's ingot
        // count. Map.of returns an unmodifiable map.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getConfig().getEpRequirement()), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(Items.IRON_INGOT, ConfigRegistry.getConfig(AxolotlConfig.class).SteelSpirit.ironRequirement), 50f
        );
    }
}
