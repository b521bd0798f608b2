/*
 * Sets up the evolved stage of the meister line, which shares its stats with the evolved weapon
 * race and needs only an EP amount from the config to reach. Two evolutions are offered, death
 * meister and witch hunter meister. However, the default, awakening and harvest festival choices
 * all resolve to death meister, so witch hunter meister is reached only when it is picked from the
 * list.
 */
package com.github.ixrotro.trnightmare.main.races.souleaterraces.meisterrace;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.MeisterRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class EvolvedMeisterRace extends MeisterRace{
    public EvolvedMeisterRace(){
        super(NightmareAttributeStats.EVOLVED_MEISTER_OR_WEAPON);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Each entry is looked up through the registry compat layer, and a new list is built on
        // every call.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DEATH_MEISTER));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.WITCH_HUNTER_MEISTER));
        return list;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEATH_MEISTER);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEATH_MEISTER);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEATH_MEISTER);
    }
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Only EP is required, taken from EPToEvolvedMeister, with no essence or other condition.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToEvolvedMeister.get());
    }
}
