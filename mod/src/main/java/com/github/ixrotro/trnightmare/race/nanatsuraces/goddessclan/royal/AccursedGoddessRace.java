/*
 * Defines the last stage of the royal goddess line. It reports no next, awakening, default or
 * harvest-festival evolution, and it lists Daughter of Light as its only predecessor. Its settings
 * come from the AccursedGoddess section of GoddessClanConfig, which is fetched on first use and
 * then reused. Its holy essence requirement adds its own amount to the Medium class, Higher class
 * and Daughter of Light amounts. It keeps the MAJIN alignment from its parent and claims the
 * DIVINE race tag.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.royal;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccursedGoddessRace extends DaughterOfLightGodddessRace {
    public AccursedGoddessRace() {
        this.applyDefaultAttributeModifiers();
    }
    private GoddessClanConfig.AccursedGoddess cfg;
    /**
     * Looks the section up on the first call only. cfg is private to this class, so the parent's
     * cached section is a separate field and stays untouched.
     */
    private GoddessClanConfig.AccursedGoddess getCfg() {
        if (cfg == null) {
            GoddessClanConfig full = ConfigRegistry.getConfig(GoddessClanConfig.class);
            cfg = full.AccursedGoddess;
        }
        return cfg;
    }

    public @NotNull RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    /**
     * Returns an immutable empty list, so no race follows this one in the chain.
     */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.DAUGHTER_OF_LIGHT.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Both entries map to 50F. The essence amount adds four config values, so with 5, 10, 15
        // and 20 configured it asks for 50 holy essence.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 50F,
                new EvolutionRequirement.ItemConsumeRequirement(
                        NightmareMobDrops.HOLY_ESSENCE.get(),
                        getCfg().essenceRequirementHoly + MediumClassGoddessRace.CONFIG.essenceRequirementHoly + HigherClassGoddessRace.CONFIG.essenceRequirementHoly + DaughterOfLightGodddessRace.CONFIG.essenceRequirementHoly), 50F);
    }

    public boolean is(TagKey<ManasRace> tag) {
        // Returns true only for DIVINE. Null and every other tag give false, and the parent is
        // never asked.
        if (tag != null && tag.equals(TensuraRaceTags.DIVINE)) return true;
        return false;
    }
}
