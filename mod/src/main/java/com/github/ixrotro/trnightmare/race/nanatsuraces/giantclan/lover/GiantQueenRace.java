/*
 * Defines a final-stage giant clan race reached from EarthshakerDancer, with tuning read from the
 * GiantQueen section of GiantClanConfig. It reports no further evolutions and grants a fixed list
 * of nullification and resistance skills plus size condensing. The config section is fetched
 * lazily by getCfg, and both getDefaultConfig and getEvolutionRequirements use it, so after the
 * first call both see the same cached object.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.giantclan.lover;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GiantClanConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.lover.EarthshakerDancer;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class  GiantQueenRace extends EarthshakerDancer {
    /**
     * Stays null until getCfg first runs. Because the field has no initializer, a value cached
     * during superclass construction is kept rather than reset afterwards.
     */
    private GiantClanConfig.GiantQueen cfg;
    public GiantQueenRace() {
        applyDefaultAttributeModifiers();
    }

    private GiantClanConfig.GiantQueen getCfg() {
        // The registry is consulted only while the cache is empty; a null section would leave it
        // empty, so the lookup would run again on the next call.
        if (this.cfg == null) {
            GiantClanConfig full = ConfigRegistry.getConfig(GiantClanConfig.class);
            this.cfg = full.GiantQueen;
        }
        return this.cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // An empty immutable list, together with the three null evolution targets below, makes
        // this stage a dead end in the evolution tree.
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // A fresh mutable list is built on every call, so a caller can change it without affecting
        // later results.
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.EARTHSHAKER_DANCER.get());
        return list;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // Rebuilt on each call, with every skill resolved from its registry at call time; the list
        // keeps insertion order.
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PAIN_NULLIFICATION.get());
        list.add(ResistanceSkills.PIERCE_NULLIFICATION.get());
        list.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return null;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return null;
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return null;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // One EP requirement whose threshold comes from the cached GiantQueen section, paired with
        // 100.0F; Map.of returns an immutable map.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100.0F);
    }

    public boolean is(TagKey<ManasRace> tagKey) {
        // True only for the DIVINE race tag; a null key or any other tag gives false.
        return tagKey != null && tagKey.equals(TensuraRaceTags.DIVINE);
    }
}
