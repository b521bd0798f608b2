/*
 * Defines the base pitch elf race: fixed body and attribute values, aura and magicule ranges given
 * as pairs, two intrinsic skills, and evolution targets looked up by id in the race registry. Its
 * elemental spirit chances favor darkness over the superclass values. Subclasses inherit every
 * value they do not override.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.Nullable;

public class PitchElfRace extends Race {
    public PitchElfRace() {
        // IgnorantPitchElfRace declares no constructor, so it also gets INTERMEDIATE difficulty
        // through this call.
        super(Difficulty.INTERMEDIATE);
    }

    @Override
    public double getBaseHealth() {
        return 20;
    }

    public float getPlayerSize() {
        return 2;
    }

    public double getBaseAttackDamage() {
        return 1.0;
    }

    public double getBaseAttackSpeed() {
        return 4.1;
    }

    public double getKnockbackResistance() {
        return 0;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer();
    }

    public double getMovementSpeed() {
        return 0.12;
    }

    public double getSprintSpeed() {
        return 0.156;
    }

    public Pair<Double, Double> getBaseAuraRange() {
        // Both pairs are written as (smaller, larger): aura 600–800, magicules 300–600.
        return Pair.of(600.0, 800.0);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(300.0, 600.0);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        return list;
    }

    public List<Race> getNextEvolutions(Player player) {
        // Callers receive, in order, the enlightened vivid elf from this mod, the ignorant pitch
        // elf, then the base enlightened elf.
        List<Race> list = new ArrayList<>();
        list.add((Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.ENLIGHTENED_VIVID_ELF));
        list.add((Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.IGNORANT_PITCH_ELF));
        list.add((Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.ENLIGHTENED_ELF.getId()));
        return list;
    }

    @Nullable
    public Race getDefaultEvolution(Player player) {
        return (Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.IGNORANT_PITCH_ELF);
    }

    @Nullable
    public Race getAwakeningEvolution(Player player) {
        // Awakening delegates to getDefaultEvolution, so the two always match.
        // getHarvestFestivalEvolution repeats the lookup on its own, so it must be changed
        // separately.
        return getDefaultEvolution(player);
    }

    @Nullable
    public Race getHarvestFestivalEvolution(Player player) {
        return (Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.IGNORANT_PITCH_ELF);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        // Darkness at LESSER level is fixed at 100. Darkness at any other level doubles the
        // superclass chance with no cap, so 15 becomes 30. Every other element keeps the
        // superclass chance unchanged.
        if(elemental.equals(MagicElemental.DARKNESS))
            return level.equals(SpiritualMagic.SpiritLevel.LESSER) ? 100D : super.getElementalSpiritsChance(elemental, level)*2.0;
        return super.getElementalSpiritsChance(elemental, level);
    }
}
