/*
 * Defines a later race stage extending Infernal Wing, with larger fixed stats, four nullification
 * resistances plus one intrinsic armor skill, and a flame spirit rule keyed to the LORD level.
 * Next-evolution, default-evolution and aura and magicule range methods are not overridden here,
 * so they come from the parent class chain. Evolution progress is base EP as a percentage of this
 * stage's own configured threshold, and the evolution menu shows a single EP requirement line.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssDragon;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class BurningEmperorDragonRace extends InfernalWingRace {

    public double getBaseHealth() {
        return 8000.0D;
    }

    public double getSpiritualHealthMultiplier() {
        return 7.0;
    }

    public float getPlayerSize() {
        return 6.5F;
    }

    public double getBaseAttackDamage() {
        return 52.0D;
    }

    public double getBaseAttackSpeed() {
        return 4.0D;
    }

    public double getKnockbackResistance() {
        return 5000.0D;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0D);
    }

    public double getMovementSpeed() {
        return 1.12000000476837158D;
    }

    public double getSprintSpeed() {
        return 1.45000004768371582D;
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on each call, with the resistances added first and the intrinsic
        // armor last. Nothing from the parent class's skill list is merged in.
        List<TensuraSkill> skills = new ArrayList<>();
        //Resistances
        skills.add(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());

        // Intrinsics
        skills.add(IntrinsicSkills.HELLBLAZE_DRAGON_ARMOR.get());
        return skills;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> evolutions = new ArrayList<>();
        // Links back to Infernal Wing, the class this one extends, so the previous stage matches
        // the inheritance parent.
        evolutions.add((Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.INFERNAL_WING));
        return evolutions;
    }

    public double getEvolutionPercentage(Player player) {
        // Base EP as a percentage of this stage's own config target. For example, 100000 base EP
        // against 400000 gives 25.0. A zero target yields Infinity for positive EP.
        return TensuraPlayerCapability.getBaseEP(player) * 100.0D / NightmareRacesConfig.INSTANCE.EPToBurningEmperorDragon.get();
    }

    @NotNull public List<Component> getRequirementsForRendering(Player player) {
        // Only the EP requirement line is listed, which matches getEvolutionPercentage depending
        // on nothing but base EP.
        List<Component> requirements = new ArrayList<>();
        requirements.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return requirements;
    }

    @Override public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override public double getElementalSpiritsChance(MagicElemental element, SpiritualMagic.SpiritLevel spririt) {
        if (element.equals(MagicElemental.FLAME)) {
            // Unlike the earlier stages, the guaranteed 100 applies at LORD level. Other flame
            // levels double the parent chance, so 12 becomes 24, and other elements are unchanged.
            return spririt.equals(SpiritualMagic.SpiritLevel.LORD) ? 100.0D : super.getElementalSpiritsChance(element, spririt) * 2.0D;
        } else {
            return super.getElementalSpiritsChance(element, spririt);
        }
    }
}
