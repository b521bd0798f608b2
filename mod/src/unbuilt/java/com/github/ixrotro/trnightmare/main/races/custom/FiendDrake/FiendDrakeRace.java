/*
 * Defines a standalone hard-difficulty race built directly on Race, with fixed body stats, wide
 * aura and magicule ranges, and a fire and shadow skill set. Every evolution path resolves the
 * single key DREAD_WYVERN from the Tensura race registry on each call. That covers the
 * next-evolutions list and the default, awakening and harvest festival choices. For spirit
 * chances, darkness takes the place that water holds in the axolotl races.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.Nullable;

public class FiendDrakeRace extends Race {

    public FiendDrakeRace() {
        // This is the only constructor here, so every instance is fixed at HARD difficulty.
        super(Race.Difficulty.HARD);
    }

    @Override
    public double getBaseHealth() {
        return 35;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 2;
    }

    @Override
    public float getPlayerSize() {
        return 0.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 1;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 5f;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    /**
     * Aura spans 1500 to 4500 and magicules 2500 to 8500. Both are well above the 500 and the 1500
     * to 5500 set in AxolotlWizardRace.
     */
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(1500.0, 4500.0);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(2500.0, 8500.0);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Builds a new five-entry list on each call, drawn from four registries in this order:
        // flame resistance, flame breath, dragon skin, self-regeneration, then shadow motion. The
        // player argument is not read.
        List<TensuraSkill> playerSkills = new ArrayList<>();
        playerSkills.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        playerSkills.add(IntrinsicSkills.FLAME_BREATH.get());
        playerSkills.add(IntrinsicSkills.DRAGON_SKIN.get());
        playerSkills.add(CommonSkills.SELF_REGENERATION.get());
        playerSkills.add(ExtraSkills.SHADOW_MOTION.get());
        return playerSkills;
    }

    public List<Race> getNextEvolutions(Player player) {
        // A one-entry list, so the only offered evolution is DREAD_WYVERN, the same race that the
        // three single-choice methods below return.
        List<Race> nextEvolves = new ArrayList<>();
        nextEvolves.add((Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DREAD_WYVERN));
        return nextEvolves;
    }

    @Nullable
    public Race getDefaultEvolution(Player player) {
        return (Race) ((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DREAD_WYVERN);
    }

    @Nullable
    public Race getAwakeningEvolution(Player player) {
        return (Race) ((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DREAD_WYVERN);
    }

    @Nullable
    public Race getHarvestFestivalEvolution(Player player) {
        return (Race) ((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DREAD_WYVERN);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(MagicElemental element, SpiritualMagic.SpiritLevel spiritLevel) {
        // GREATER darkness spirits are fixed at 100. Other darkness levels get double the parent's
        // chance, so 15 becomes 30. Other elements use the parent's chance as is.
        if (element.equals(MagicElemental.DARKNESS)) return spiritLevel.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : super.getElementalSpiritsChance(element,spiritLevel)*2;
        else return super.getElementalSpiritsChance(element,spiritLevel);

    }

}
