/*
 * Defines an easy-difficulty race on the OTSUTSUKI stats whose intrinsic skills are five elemental
 * attack resistances and which lists no next evolutions.
 */
package com.github.ixrotro.trnightmare.main.races.custom;

import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;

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
    public List<TensuraSkill> getIntrinsicSkills(Player oldPlayer) {
        // Covers wind, water, flame, earth and electricity resistance; this class grants no other
        // kind of skill.
        List<TensuraSkill> skills = new ArrayList<>();
        //resistance
        skills.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        skills.add(ResistanceSkills.WATER_ATTACK_RESISTANCE.get());
        skills.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        skills.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        skills.add(ResistanceSkills.ELECTRICITY_RESISTANCE.get());

        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player oldPlayer) {
        // Returns an empty, newly created list, so this race offers no evolution candidates; the
        // single-race evolution methods are not overridden here.
        return new ArrayList<>();
    }
}
