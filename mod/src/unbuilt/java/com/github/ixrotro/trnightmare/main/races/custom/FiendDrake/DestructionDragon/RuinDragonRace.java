/*
 * Defines the final stage of the destruction branch, extending Fracture Dragon. It returns an
 * empty next-stage list and null for the default, awakening and harvest festival evolutions, so no
 * further evolution is offered from it. Aura and magicule ranges are inherited from
 * FractureDragonRace. Progress toward this stage is base EP over its own configured threshold,
 * with one EP requirement line shown in the evolution menu.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.DestructionDragon;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class RuinDragonRace extends FractureDragonRace {

    public double getBaseHealth() {
        return 10000.0D;
    }

    public double getSpiritualHealthMultiplier() {
        return 5.0;
    }

    public float getPlayerSize() {
        return 2.0F;
    }

    public double getBaseAttackDamage() {
        return 505.0D;
    }

    public double getBaseAttackSpeed() {
        return 4.0D;
    }

    public double getKnockbackResistance() {
        return 500.0D;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0D);
    }

    public double getMovementSpeed() {
        return 0.11999999731779099D;
    }

    public double getSprintSpeed() {
        return 0.44999998807907104D;
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new empty list is returned on each call, without the parent's skills, so this stage
        // grants no intrinsic skills.
        List<TensuraSkill> skills = new ArrayList<>();
        return skills;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> evolutions = new ArrayList<>();
        // Links back to Fracture Dragon, the class this one extends.
        evolutions.add((Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.FRACTURE_DRAGON));
        return evolutions;
    }

    public List<Race> getNextEvolutions(Player player) {
        // This empty list, together with the three null returns below, marks the stage as terminal
        // for every evolution route.
        return new ArrayList<>();
    }

    public Race getDefaultEvolution(Player player) {
        return null;
    }

    public Race getAwakeningEvolution(Player player) {
        return null;
    }

    public Race getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @NotNull public List<Component> getRequirementsForRendering(Player player) {
        List<Component> requirements = new ArrayList<>();
        // Lists only the EP requirement, since getEvolutionPercentage below uses base EP alone.
        requirements.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return requirements;
    }

    public double getEvolutionPercentage(Player player) {
        // Base EP as a percentage of this stage's config target. For example, 250000 base EP
        // against 1000000 gives 25.0, and a zero target yields Infinity for positive EP.
        return TensuraPlayerCapability.getBaseEP(player) * 100.0D / NightmareRacesConfig.INSTANCE.EPToRuinDragon.get();
    }

    @Override public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override public double getElementalSpiritsChance(MagicElemental element, SpiritualMagic.SpiritLevel spririt) {
        if (element.equals(MagicElemental.FLAME)) {
            // Restates the Fracture Dragon flame rule instead of relying on the inherited method:
            // GREATER flame spirits are fixed at 100, and other flame levels double the parent
            // chance.
            return spririt.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0D : super.getElementalSpiritsChance(element, spririt) * 2.0D;
        } else {
            return super.getElementalSpiritsChance(element, spririt);
        }
    }
}
