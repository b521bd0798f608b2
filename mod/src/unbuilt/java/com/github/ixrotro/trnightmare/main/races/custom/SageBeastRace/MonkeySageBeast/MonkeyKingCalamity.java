/*
 * Defines the evolution stage that follows ChaosBornSage, with the largest base health, size and
 * attack among the sage stages here. It keeps the same structure as the other sage stages: fixed
 * stat overrides, one registry-looked-up predecessor, and a single EP requirement line. Progress
 * depends only on base EP measured against its own config threshold.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.MonkeySageBeast;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class MonkeyKingCalamity extends ChaosBornSage{
    // ATTRIBUTES/STATS
    public double getBaseHealth() {
        return 10000.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 7.0;
    }

    public float getPlayerSize() {
        return 2.5f;
    }

    // Stats
    public double getBaseAttackDamage() {
        return 37.0;
    }

    public double getBaseAttackSpeed() {
        return 4.0;
    }

    public double getKnockbackResistance() {
        return 5.0;
    }

    // Jump Height
    public double getJumpHeight() {
        // The jump value comes from JumpPowerHelper with an input of 2.0, not a raw attribute
        // number.
        return JumpPowerHelper.defaultPlayer(2.0);
    }

    // Speed
    public double getMovementSpeed() {
        // Float literals widened to double, so 0.12f is about 0.1199999973 as a double.
        return 0.12f;
    }

    public double getSprintSpeed() {
        return 0.45f;
    }

    // Miscellaneous
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Mixes two resistance nullifications with two ExtraSkills entries, giving four entries
        // built fresh on each call.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list .add(ExtraSkills.ULTRA_INSTINCT.get());
        return list;
    }

    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The single predecessor is the race registered under NightmareRaces.CHAOS_BORN_SAGE.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.CHAOS_BORN_SAGE)); return list;
    }

    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return list;
    }
    /**
     * Same formula as the other sage stages, but read from EPToMonkeyKingCalamity: with 30,000 EP
     * against 120,000 it returns 25.0. It is unbounded above 100, and a zero threshold yields
     * Infinity or NaN.
     */
    public double getEvolutionPercentage(Player player) {
        double epRequired = NightmareRacesConfig.INSTANCE.EPToMonkeyKingCalamity.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        return 100 * currentEP / epRequired;
    }
}
