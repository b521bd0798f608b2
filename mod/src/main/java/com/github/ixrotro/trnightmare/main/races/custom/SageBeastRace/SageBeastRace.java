/*
 * Base race of the Sage Beast line and parent of the Saint, Dark and Calamity branch classes. It
 * fixes EASY difficulty for the whole line, gives the starting skills, and splits evolution three
 * ways. It does not override the previous-evolution or requirement methods; the branch races
 * supply those themselves.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SageBeastRace extends NightmareDefaultRace {


    /**
     * Subclasses pass only their stats here. Difficulty is not a parameter, so every race built
     * through this constructor is EASY.
     */
    protected SageBeastRace(NightmareRaceStats raceStats) {
        super(ManasRace.Difficulty.EASY,raceStats);
    }

    /**
     * Starting form: delegates to the protected constructor with the SAGE_BEAST stat block.
     */
    public SageBeastRace() {
        this(NightmareAttributeStats.SAGE_BEAST);
    }

    /**
     * The branch races override this method without calling super, so these three skills appear
     * only for the base race.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skillList=new ArrayList<>();

        skillList.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        skillList.add(IntrinsicSkills.BEAST_TRANSFORMATION.get());

        skillList.add(CommonSkills.SELF_REGENERATION.get());

        return skillList;
    }

    /**
     * Lists all three branches. Each one is also returned by exactly one of the route getters
     * below.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> nextEvolutions = new ArrayList<>();

        nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_SAGE_BEAST));
        nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.DARK_SAGE_BEAST));
        nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST));
        return nextEvolutions;
    }

    /**
     * Default goes to Saint, awakening to Calamity and harvest festival to Dark. Changing one of
     * these mappings also means updating that branch's getPreviousEvolutions.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SAINT_SAGE_BEAST);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DARK_SAGE_BEAST);
    }
}
