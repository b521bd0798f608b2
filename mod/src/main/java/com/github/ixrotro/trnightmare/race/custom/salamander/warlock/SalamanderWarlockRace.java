/*
 * Defines the warlock stage of the salamander line, linking SALAMANDER behind it to
 * SALAMANDER_FIRE_SPIRIT ahead. Its config-driven logic reads the SalamanderWarlock section:
 * getConfig() feeds both getIntrinsicSkills and getEvolutionRequirements. The guaranteed elemental
 * and the flame-favoured spirit chances are inherited from SalamanderRace unchanged.
 */
package com.github.ixrotro.trnightmare.race.custom.salamander.warlock;

import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.race.custom.salamander.SalamanderRace;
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

import org.jetbrains.annotations.Nullable;

/**
 * Second salamander stage of the fire line, the warlock counterpart of SalamanderAssassinRace,
 * with a single path to Fire Spirit. Fire Spirit and Fire Dragon extend this class.
 */
public class SalamanderWarlockRace extends SalamanderRace {

    /**
     * The implicit super() runs SalamanderRace's constructor first, which fixes HARD difficulty
     * and applies the default modifiers; this call then applies them again for the warlock.
     */
    public SalamanderWarlockRace() {
        this.applyDefaultAttributeModifiers();
    }

    /**
     * A fresh mutable list is built on each call, holding only the base salamander.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER.get());
        return list;
    }

    /**
     * All three routes below name the same race, which is also the only entry of
     * getNextEvolutions, so this stage has no branch to choose.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_FIRE_SPIRIT.get();
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_FIRE_SPIRIT.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.SALAMANDER_FIRE_SPIRIT.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER_FIRE_SPIRIT.get());
        return list;
    }

    /** Reads the section of the overridden getConfig(); unregistered ids are dropped. */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        // Each id is parsed twice, once for the contains check and once for the lookup, and the
        // result keeps the config order.
        getConfig().getIntrinsicSkills().forEach(id -> {if(SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(id)))
            skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)));});
        return skills;
    }

    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        // ConfigRegistry is queried on every call, so no section is cached here, unlike the dragon
        // races' getCfg().
        return (ConfigRegistry.getConfig(SalamanderConfig.class)).SalamanderWarlock;
    }

    /** The EP requirement alone carries the full weight of 100. */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Map.of yields an unmodifiable map, and the threshold is fetched through getConfig() each
        // time the map is built.
        return Map.of(new EvolutionRequirement.EPRequirement(getConfig().getEpRequirement()), 100f);
    }
}
