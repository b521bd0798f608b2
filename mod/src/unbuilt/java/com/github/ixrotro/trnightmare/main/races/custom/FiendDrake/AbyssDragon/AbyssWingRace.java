/*
 * Defines a player race stage between the Abyss Scourge stage it extends and the Infernal Wing
 * stage it leads to, supplying fixed stat values, aura and magicule ranges, and a flame spirit
 * rule. Evolution links are read from the race registry on every call. Progress toward this stage
 * is the player's base EP as a percentage of a configured threshold.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssDragon;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssScourgeRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbyssWingRace extends AbyssScourgeRace {

    public double getBaseHealth() {
        return 2250.0D;
    }

    public double getSpiritualHealthMultiplier() {
        return 4.0;
    }

    public float getPlayerSize() {
        return 4.5F;
    }

    public double getBaseAttackDamage() {
        return 22.0D;
    }

    public double getBaseAttackSpeed() {
        return 4.0D;
    }

    public double getKnockbackResistance() {
        return 5.0D;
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

    @Override public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(500.0D, 500.0D);
    }

    @Override public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(1500.0D, 5500.0D);
    }

    /**
     * A new empty list is returned on each call and super is not consulted, so this stage adds no
     * intrinsic skills and does not merge in any that the parent class lists.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        return skills;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> evolutions = new ArrayList<>();
        // The single previous stage is looked up by registry key on each call rather than stored
        // in a field, so it follows whatever the registry holds at that moment.
        evolutions.add((Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ABYSS_SCOURGE));
        return evolutions;
    }

    public double getEvolutionPercentage(Player player) {
        // Base EP is scaled to a percentage of the configured EP target. For example, 30000 base
        // EP against a target of 120000 gives 25.0. Results above 100 are not clamped here, and a
        // target of zero makes this double division return Infinity for positive EP.
        return TensuraPlayerCapability.getBaseEP(player) * 100.0D / NightmareRacesConfig.INSTANCE.EPToAbyssWing.get();
    }

    public List<Race> getNextEvolutions(Player player) {
        List<Race> evolutions = new ArrayList<>();
        evolutions.add((Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.INFERNAL_WING));
        return evolutions;
    }

    @Nullable
    public Race getDefaultEvolution(Player player) {
        // The default, awakening and harvest festival routes all resolve to the same Infernal Wing
        // entry, so the route that triggers evolution does not change the resulting race.
        return (Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.INFERNAL_WING);
    }

    @Nullable
    public Race getAwakeningEvolution(Player player) {
        return (Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.INFERNAL_WING);
    }

    @Nullable
    public Race getHarvestFestivalEvolution(Player player) {
        return (Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.INFERNAL_WING);
    }

    @Override public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override public double getElementalSpiritsChance(MagicElemental element, SpiritualMagic.SpiritLevel spririt) {
        if (element.equals(MagicElemental.FLAME)) {
            // Flame spirits at GREATER level are fixed at 100. Every other flame level takes the
            // parent chance doubled, so a parent chance of 15 becomes 30. Non-flame elements pass
            // through unchanged.
            return spririt.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0D : super.getElementalSpiritsChance(element, spririt) * 2.0D;
        } else {
            return super.getElementalSpiritsChance(element, spririt);
        }
    }
}
