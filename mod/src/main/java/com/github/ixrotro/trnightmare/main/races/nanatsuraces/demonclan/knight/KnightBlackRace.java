/*
 * Final stage of the demon knight line. It extends DemonKnightRace with KNIGHT_BLACK stats, keeps
 * the parent's intrinsic skills, and points back only to DEMON_KNIGHT. Every forward route is
 * closed: next evolutions are empty, and the default, awakening and harvest festival getters
 * return null. Its requirements use the same helper as the parent, with its own config EP value
 * and 6.0.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.knight;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class KnightBlackRace extends DemonKnightRace {
    public KnightBlackRace()
    {
        super(NightmareAttributeStats.KNIGHT_BLACK);
    }

    @Override
    public boolean isSpiritual()
    {
        return true;
    }

    public boolean isDivine()
    {
        return true;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KNIGHT));
        return list;
    }

    /**
     * Returns an empty new list instead of inheriting the parent's KNIGHT_BLACK entry. Without
     * this override, this race would list itself as its own successor.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        return new ArrayList<>();
    }

    /**
     * Each of these three overrides returns null in place of the parent's KNIGHT_BLACK result, so
     * code that calls them on this race receives null.
     */
    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance ownedRace, LivingEntity livingEntity) {
        return NightmareEvolutionHelper.epAndDemonSouls(NightmareRacesConfig.INSTANCE.EPToKnightBlack.get(),6.0);
    }
}
