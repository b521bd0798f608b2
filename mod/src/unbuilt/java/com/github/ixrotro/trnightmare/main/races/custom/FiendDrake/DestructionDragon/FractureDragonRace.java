/*
 * Defines a race stage on the destruction branch, extending Shatter Dragon and leading to Ruin
 * Dragon, with fixed stats, aura and magicule ranges, and a flame spirit rule. Previous and next
 * stages are looked up in the race registry by key on each call. Evolution progress compares base
 * EP against this stage's own configured threshold.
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
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FractureDragonRace extends ShatterDragonRace {

    public double getBaseHealth() {
        return 3955D;
    }

    public double getSpiritualHealthMultiplier() {
        return 6.0;
    }

    public float getPlayerSize() {
        return 2.5F;
    }

    public double getBaseAttackDamage() {
        return 21.0D;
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
        // The aura pair above has two equal values, while this magicule pair spans from 1500 to
        // 5500.
        return Pair.of(1500.0D, 5500.0D);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Returns a new empty list without calling super, so this stage grants no intrinsic skills
        // of its own.
        List<TensuraSkill> skills = new ArrayList<>();
        return skills;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> evolutions = new ArrayList<>();
        // Links back to Shatter Dragon, the class this one extends.
        evolutions.add((Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.SHATTER_DRAGON));
        return evolutions;
    }

    public double getEvolutionPercentage(Player player) {
        // Base EP as a percentage of this stage's config target. For example, 45000 base EP
        // against 90000 gives 50.0. Values over 100 are not clamped.
        return TensuraPlayerCapability.getBaseEP(player) * 100.0D / NightmareRacesConfig.INSTANCE.EPToFractureDragon.get();
    }

    public List<Race> getNextEvolutions(Player player) {
        List<Race> evolutions = new ArrayList<>();
        // Only Ruin Dragon is offered, and the default, awakening and harvest festival getters
        // below return that same entry, so every route out of this stage ends at Ruin Dragon.
        evolutions.add((Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.RUIN_DRAGON));
        return evolutions;
    }

    @Nullable
    public Race getDefaultEvolution(Player player) {
        return (Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.RUIN_DRAGON);
    }

    @Nullable
    public Race getAwakeningEvolution(Player player) {
        return (Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.RUIN_DRAGON);
    }

    @Nullable
    public Race getHarvestFestivalEvolution(Player player) {
        return (Race)TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.RUIN_DRAGON);
    }

    @Override public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override public double getElementalSpiritsChance(MagicElemental element, SpiritualMagic.SpiritLevel spririt) {
        if (element.equals(MagicElemental.FLAME)) {
            // Flame spirits at GREATER level are fixed at 100, and other flame levels double the
            // parent chance, so 20 becomes 40. Other elements keep the parent value.
            return spririt.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0D : super.getElementalSpiritsChance(element, spririt) * 2.0D;
        } else {
            return super.getElementalSpiritsChance(element, spririt);
        }
    }
}
