/*
 * Defines a terminal fallen goddess race that follows the nameless goddess. It lists no next
 * evolutions and returns null for awakening, default and harvest festival evolution. Its settings
 * come only from a lazily cached brother-of-chaos config section. Its evolution requirements total
 * the holy and daemon essence demands of earlier stages, read through the static CONFIG fields of
 * the medium, higher and wingless classes, so those classes get initialised when the method runs.
 * The tag check reports membership only in the divine tag.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.fallen;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen.NamelessGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.HigherClassGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.MediumClassGoddessRace;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class BrotherOfChaosGoddessRace extends NamelessGoddessRace {

    public BrotherOfChaosGoddessRace() {
        applyDefaultAttributeModifiers();
    }
    private GoddessClanConfig.BrotherOfChaosGoddess cfg; // Lazily loaded section of the goddess clan config

    /**
     * The first call pulls the section from the registry and stores it. The null check is the only
     * guard, so a null section would be fetched again on each call.
     */
    private GoddessClanConfig.BrotherOfChaosGoddess getCfg() {
        if (cfg == null) {
            var full = ConfigRegistry.getConfig(GoddessClanConfig.class);
            this.cfg = full.BrotherOfChaosGoddess;
        }
        return cfg;
    }
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // An empty immutable list marks the end of the chain, so callers must not add to it.
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasRace> races = new ArrayList<>();
        races.add(NeoNightmareRaces.NAMELESS_GODDESS.get());
        return races;
    }

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return null;
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return null;
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return null;
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // The weights 34, 33 and 33 sum to 100. Holy essence adds this, medium, higher and
        // wingless requirements, while daemon essence adds only this and the wingless requirement.
        // For example, hypothetical holy values of 20, 5, 10 and 4 demand 39 essences.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 34.0F,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.HOLY_ESSENCE.get(), getCfg().essenceRequirementHoly + MediumClassGoddessRace.CONFIG.essenceRequirementHoly + HigherClassGoddessRace.CONFIG.essenceRequirementHoly + WinglessGoddessRace.CONFIG.essenceRequirementHoly), 33.0F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), getCfg().essenceRequirementDaemon + WinglessGoddessRace.CONFIG.essenceRequirementDaemon), 33.0F);
    }

    public boolean is(TagKey<ManasRace> raceTag) {
        // Null and every tag other than divine give false.
        return raceTag != null && raceTag.equals(TensuraRaceTags.DIVINE);
    }
}
