/*
 * Defines a divine, spiritual evolution stage above FlameKeeperGoatSage by overriding its fixed
 * stat values with larger health, size and spiritual figures. getPreviousEvolutions names the
 * single prior stage, getRequirementsForRendering supplies one EP requirement line, and
 * getEvolutionPercentage derives progress from the player's base EP alone, with no item or skill
 * gates.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.GoatSageBeast;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class DivineGoatSage extends FlameKeeperGoatSage {

    // ATTRIBUTES/STATS
    public double getBaseHealth() {
        return 5875.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 6.0;
    }

    /**
     * Flat spiritual health bonus returned alongside the multiplier above; it is the only override
     * of this value among the races in these files.
     */
    public double getAdditionalSpiritualHealth() {
        return 5000.0;
    }

    public float getPlayerSize() {
        return 1.5f;
    }

    // Stats
    public double getBaseAttackDamage() {
        // These return float literals widened to double, so 3.3f arrives as about 3.2999999523
        // rather than exactly 3.3.
        return 3.3f;
    }

    public double getBaseAttackSpeed() {
        return 4.4f;
    }

    public double getKnockbackResistance() {
        return 3.0;
    }

    // Jump Height
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.5);
    }

    // Speed
    public double getMovementSpeed() {
        return 0.22f;
    }

    public double getSprintSpeed() {
        return 0.55f;
    }

    // Miscellaneous
    public boolean isSpiritual() {
        return true;
    }
    public boolean isDivine() {return true;}
    /**
     * A new list is built on every call, so callers can change it without affecting later calls;
     * the entries are magic, holy and spiritual attack nullification, in that order.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        return list;
    }

    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // Only one predecessor, fetched from the race registry on each call using the key
        // NightmareRaces.FLAME_KEEPER_SAGE.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FLAME_KEEPER_SAGE)); return list;
    }

    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return list;
    }
    /**
     * Progress is 100 × base EP / EPToDivineGoatSage, e.g. 50,000 EP against a 200,000 requirement
     * gives 25.0. Values above 100 are not clamped, and a configured requirement of 0 gives
     * Infinity, or NaN at 0 EP, under double division.
     */
    public double getEvolutionPercentage(Player player) {
        double epRequired = NightmareRacesConfig.INSTANCE.EPToDivineGoatSage.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        return 100 * currentEP / epRequired;
    }
}
