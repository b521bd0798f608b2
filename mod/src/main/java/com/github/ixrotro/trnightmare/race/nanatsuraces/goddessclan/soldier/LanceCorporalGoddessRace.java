/*
 * Defines the soldier goddess stage after Divine Soldier. It points every evolution query at
 * Archangel and names Divine Soldier as its only predecessor. It overrides each evolution method
 * that DivineSoldierGoddessRace defines, so neither the parent's Lance Corporal answers nor its
 * holy essence requirement carry over. Settings come from the LanceCorporal section of
 * GoddessClanConfig, cached on the first call.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.soldier;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LanceCorporalGoddessRace extends DivineSoldierGoddessRace {
    public LanceCorporalGoddessRace() {
        this.applyDefaultAttributeModifiers();
    }
    private GoddessClanConfig.LanceCorporal cfg;

    /**
     * Private, so it hides nothing in DivineSoldierGoddessRace. This class and its parent each
     * cache their own section in separate fields.
     */
    private GoddessClanConfig.LanceCorporal getCfg() {
        if (cfg == null) {
            GoddessClanConfig full = ConfigRegistry.getConfig(GoddessClanConfig.class);
            cfg = full.LanceCorporal;
        }
        return cfg;
    }

    /**
     * Returning the LanceCorporal section here means the parent's DivineSoldier values are not
     * used as this race's defaults.
     */
    public @NotNull RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Builds a new mutable list on each call.
        List<ManasRace> list=new ArrayList<>();
        list.add(NeoNightmareRaces.ARCHANGEL.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list=new ArrayList<>();
        list.add(NeoNightmareRaces.DIVINE_SOLDIER.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.ARCHANGEL.get();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.ARCHANGEL.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.ARCHANGEL.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Only an EP requirement, mapped to 100F. The parent's holy essence entry is dropped.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100F);
    }
}
