package com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * First demon tier and entry race of the demon clan. Every evolution path from here leads to
 * MID_CLASS_DEMON. Higher tiers supply their requirements through getNightmareEvolutionRequirements.
 */
public class LowerClassDemonRace extends DefaultRace {
    private DemonClanConfig.LowerClassDemon cfg;
    /** Private like the higher tiers' getCfg: always the LowerClassDemon section, cached after the first lookup. */
    private DemonClanConfig.LowerClassDemon getCfg() {
        if (this.cfg == null) {
            DemonClanConfig full = ConfigRegistry.getConfig(DemonClanConfig.class);
            this.cfg = full.LowerClassDemon;
        }
        return this.cfg;
    }

    public LowerClassDemonRace() {
        super(ManasRace.Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
    }

    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    public Alignment getAlignment() { return Alignment.MAJIN; }
    public boolean isMajin() { return true; }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(NeoNightmareRaces.MID_CLASS_DEMON.get());
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return NeoNightmareRaces.MID_CLASS_DEMON.get(); }

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) { return NeoNightmareRaces.MID_CLASS_DEMON.get(); }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return NeoNightmareRaces.MID_CLASS_DEMON.get(); }

    /** Uses the tier's own requirements when it gives any; the entry tier gives none. */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        Map<EvolutionRequirement, Float> custom = this.getNightmareEvolutionRequirements(previous, entity);
        return custom != null ? custom : super.getEvolutionRequirements(previous, entity);
    }

    @Nullable
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity player) {
        return null;
    }
}
