/*
 * Defines the race that sits between SALAMANDER_ASSASSIN and SALAMANDER_POISON_DRAGON in the
 * registry, and takes its skills and EP cost from the PoisonSpirit section of the salamander
 * config. All three single-target evolution getters and getNextEvolutions name the same race, so
 * every route forward leads to the Poison Dragon. Skills and the EP requirement are read through
 * getConfig(), so a subclass that overrides getConfig() changes what they read.
 */
package com.github.ixrotro.trnightmare.race.custom.salamander.assassin;

import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Third stage. It inherits the Assassin's on-hit poison and the salamander elemental spirit rules,
 * and changes only the config section, evolutions and requirements.
 */
public class SalamanderPoisonSpiritRace extends SalamanderAssassinRace {

    public SalamanderPoisonSpiritRace() {
        // SalamanderAssassinRace's constructor has already made this same call by the time this
        // line runs.
        this.applyDefaultAttributeModifiers();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // A new list is built on every call, so a caller that changes it does not affect later
        // results.
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER_ASSASSIN.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        // Awakening and harvest festival return this same race, so the evolution route chosen
        // never changes the outcome.
        return NeoNightmareRaces.SALAMANDER_POISON_DRAGON.get();
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_POISON_DRAGON.get();
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_POISON_DRAGON.get();
    }

    /**
     * Holds one entry, matching the default evolution.
     */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER_POISON_DRAGON.get());
        return list;
    }

    /**
     * Reads the PoisonSpirit config section through getConfig(). Unknown ids are skipped.
     */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        // Config order is kept, and an id listed twice is added twice because nothing here checks
        // for repeats. ResourceLocation.parse throws on a malformed id instead of skipping it.
        getConfig().getIntrinsicSkills().forEach(id -> {if(SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(id)))
            skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)));});
        return skills;
    }

    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        // The spider-eye count in getEvolutionRequirements bypasses this method and always reads
        // PoisonSpirit.
        return (ConfigRegistry.getConfig(SalamanderConfig.class)).PoisonSpirit;
    }

    /**
     * EP and the spider-eye count weigh 50 each, for a total of 100. The eye count is read
     * directly from the PoisonSpirit section, not through getConfig().
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Map.of gives an unmodifiable map with no fixed iteration order, so callers should not
        // rely on the order of the requirements.
        return Map.of(new EvolutionRequirement.EPRequirement(getConfig().getEpRequirement()),
                50f,
                new EvolutionRequirement.ItemConsumeRequirement(Items.SPIDER_EYE, ConfigRegistry.getConfig(SalamanderConfig.class).PoisonSpirit.spiderEyeRequirement),
                50f);
    }

}
