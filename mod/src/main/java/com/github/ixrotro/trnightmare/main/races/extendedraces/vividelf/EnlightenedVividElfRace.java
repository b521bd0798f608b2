/*
 * The enlightened stage is the first step of the vivid elf line and leads on to the saint stage.
 * It extends VividElfRace and keeps its light resistance, magic sense and light spirit chances. It
 * overrides the evolution links so the chain runs vivid elf, enlightened, saint. SaintVividElfRace
 * and DivineVividElfRace extend this class, so any method they do not override again comes from
 * here.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.vividelf;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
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

public class EnlightenedVividElfRace extends VividElfRace {
    public EnlightenedVividElfRace() {
        super(NightmareAttributeStats.ENLIGHTENED_VIVID_ELF);
    }
    /**
     * Lets SaintVividElfRace, and through it DivineVividElfRace, supply their own stats.
     */
    protected EnlightenedVividElfRace(NightmareRaceStats nightmareStats){
        super(nightmareStats);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> nextEvos = new ArrayList<>();
        nextEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_VIVID_ELF));
        return nextEvos;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> prevEvos = new ArrayList<>();
        prevEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.VIVID_ELF));
        return prevEvos;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SAINT_VIVID_ELF);
    }

    /**
     * Delegates to getDefaultEvolution, so subclasses that change only their default also change
     * this target. For example, a saint vivid elf gets the divine stage here.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return getDefaultEvolution(player);
    }

    /**
     * Entering this stage costs only the configured EP amount.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance oldInstance, LivingEntity livingEntity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToEnlightenedVividElf.get());
    }
}
