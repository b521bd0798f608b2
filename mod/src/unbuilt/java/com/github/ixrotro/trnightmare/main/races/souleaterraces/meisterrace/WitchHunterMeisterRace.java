/*
 * Declares the fixed stats, spiritual flag and intrinsic skills of a meister race whose previous
 * evolution is EVOLVED_SCYTHE. Each getter returns a constant or a freshly built list, with no
 * state shared between them.
 */
package com.github.ixrotro.trnightmare.main.races.souleaterraces.meisterrace;

import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class WitchHunterMeisterRace extends EvolvedMeisterRace{

    public double getBaseHealth() {
        return 65;
    }

    public double getSpiritualHealthMultiplier() {
        // 2.3f widens to about 2.2999999523 as a double, and the attack damage 2.7f below to about
        // 2.7000000477.
        return 2.3f;
    }

    public float getPlayerSize() {
        return 2;
    }

    public double getBaseAttackDamage() {
        return 2.7f;
    }

    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 5;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    public double getMovementSpeed() {
        return 0.12f;
    }

    public double getSprintSpeed() {return  0.45f;}

    public boolean isSpiritual() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.MAGIC_LIGHT_TRANSFORM.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(ExtraSkills.HEAVENLY_EYE.get());
        list.add(IntrinsicSkills.GODDESS_INCARNATION.get());
        return list;
    }

    /**
     * Points back to EVOLVED_SCYTHE through a registry lookup rather than a direct reference.
     */
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.EVOLVED_SCYTHE));
        return list;
    }

    /**
     * Only the EP requirement key is listed, unlike the goddess soldier races, which also list
     * holy essence.
     */
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return list;
    }




}
