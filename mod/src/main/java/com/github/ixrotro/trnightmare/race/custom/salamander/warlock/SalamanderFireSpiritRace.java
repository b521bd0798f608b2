/*
 * Defines the middle stage of the salamander warlock line: it evolves from SALAMANDER_WARLOCK and
 * has SALAMANDER_FIRE_DRAGON as its only onward step. Settings come from the FireSpirit section of
 * SalamanderConfig via getConfig. That section drives the intrinsic skills, the EP threshold and
 * the count of fire element cores required. SalamanderFireSpiritDragonRace extends this class and
 * overrides these hooks for the final stage.
 */
package com.github.ixrotro.trnightmare.race.custom.salamander.warlock;

import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class SalamanderFireSpiritRace extends SalamanderWarlockRace {
    public SalamanderFireSpiritRace() {
        applyDefaultAttributeModifiers();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER_WARLOCK.get());
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // The default, awakening and harvest-festival hooks and getNextEvolutions all name the
        // same target. The path onward is therefore fixed whatever the entity's state.
        return NeoNightmareRaces.SALAMANDER_FIRE_DRAGON.get();
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.SALAMANDER_FIRE_DRAGON.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.SALAMANDER_FIRE_DRAGON.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER_FIRE_DRAGON.get());
        return list;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasSkill> list = new ArrayList<>();
        // Skills come only from config. Each id string is parsed and kept only if the skill
        // registry contains it, so an empty configured list yields an empty result.
        for (String defSkill : this.getConfig().getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(defSkill))) {
                list.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(defSkill)));
            }
        }
        return list;
    }

    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        // SalamanderFireSpiritDragonRace overrides this to return FireDragon. That override
        // redirects every call in this class that goes through getConfig, such as the skill ids
        // and the EP threshold.
        return ConfigRegistry.getConfig(SalamanderConfig.class).FireSpirit;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // The EP threshold and the item requirement on ELEMENT_CORE_FIRE weigh 50 each. The core
        // count comes from FireSpirit.coreRequirement and is read directly, not through getConfig.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getConfig().getEpRequirement()), 50.0f,
                new EvolutionRequirement.ItemCarryingRequirement(TensuraMaterialItems.ELEMENT_CORE_FIRE.get(), ConfigRegistry.getConfig(SalamanderConfig.class).FireSpirit.coreRequirement),
                50.0f
        );
    }
}
