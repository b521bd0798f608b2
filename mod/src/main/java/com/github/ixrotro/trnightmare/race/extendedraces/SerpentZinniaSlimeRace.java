/*
 * Sets up the last serpent slime stage by passing INTERMEDIATE difficulty and its own stat block
 * to SerpentSlimeRace, then overriding the evolution getters to close the chain. Its requirements
 * come from a helper call with no arguments, so no config value is read here.
 */
package com.github.ixrotro.trnightmare.race.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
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

/**
 * Second serpent slime stage, reached from SERPENT_SLIME. It keeps the serpent slime's skills and
 * jump bonuses with its own stats, and nothing evolves from it.
 */
public class SerpentZinniaSlimeRace extends SerpentSlimeRace {

    public SerpentZinniaSlimeRace() {
        super(Difficulty.INTERMEDIATE, NightmareAttributeStats.SERPENT_ZINNIA_SLIME);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        return new ArrayList<>();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // SERPENT_SLIME is passed straight from this mod's NightmareRaces, without a getId() call,
        // and is the only predecessor.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.SERPENT_SLIME));
        return list;
    }

    /**
     * Returning null leaves no default target. Awakening and harvest festival evolutions are not
     * overridden here, so they still come from SerpentSlimeRace.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    @Override
    protected @Nullable Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity living) {
        return NightmareEvolutionHelper.serpentZinniaSlime();
    }
}
