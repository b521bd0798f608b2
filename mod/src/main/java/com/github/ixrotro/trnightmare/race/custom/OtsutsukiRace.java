/*
 * Defines an EASY race with OTSUTSUKI stats that starts with five elemental resistances and offers
 * no next evolution.
 */
package com.github.ixrotro.trnightmare.race.custom;

import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareDefaultRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

public class OtsutsukiRace extends NightmareDefaultRace {

    public OtsutsukiRace() {
        super(ManasRace.Difficulty.EASY, NightmareAttributeStats.OTSUTSUKI);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list on each call holding wind, water, flame, earth and electricity resistances.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.WATER_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.ELECTRICITY_RESISTANCE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // An empty mutable list, so this method offers no successor; the single-evolution getters
        // are not overridden here and come from NightmareDefaultRace.
        return new ArrayList<>();
    }
}
