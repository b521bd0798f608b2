/*
 * Defines the vivid elf base race: intermediate difficulty, modest starting stats, light attack
 * resistance and magic sense as intrinsic skills, and a strong chance of light spirits. Its
 * default, awakening and harvest festival evolutions all resolve to the enlightened vivid elf.
 * getNextEvolutions also offers the ignorant pitch elf and the base enlightened elf.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.vividelf;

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

import org.jetbrains.annotations.Nullable;

public class VividElfRace extends Race {
    public VividElfRace() {
        super(Difficulty.INTERMEDIATE);
    }

    public double getBaseHealth() {
        return 20.0;
    }

    public float getPlayerSize() {
        return 2.0F;
    }

    public double getBaseAttackDamage() {
        return 1.0;
    }

    public double getBaseAttackSpeed() {
        return 4.1;
    }

    public double getKnockbackResistance() {
        return 0.0;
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

    /**
     * In both this pair and the magicule pair below, the first value is lower than the second.
     */
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(600.0, 800.0);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(300.0, 600.0);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        return list;
    }

    /**
     * Three choices are offered: the first two come from this mod's race keys and the third from
     * the enlightened elf's own id, all resolved through the same registry.
     */
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ENLIGHTENED_VIVID_ELF));
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.IGNORANT_PITCH_ELF));
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.ENLIGHTENED_ELF.getId()));
        return list;
    }

    public @Nullable Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ENLIGHTENED_VIVID_ELF);
    }

    /**
     * Awakening reuses the default evolution, so a change to getDefaultEvolution changes both
     * results.
     */
    public @Nullable Race getAwakeningEvolution(Player player) {
        return getDefaultEvolution(player);
    }

    public @Nullable Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ENLIGHTENED_VIVID_ELF);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * Light returns 100.0 at the lesser level and twice the inherited chance at every other level,
     * so an inherited 15 becomes 30. Every other element keeps the inherited chance unchanged.
     */
    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(MagicElemental.LIGHT)) {
            return level.equals(SpiritualMagic.SpiritLevel.LESSER) ? 100.0 : super.getElementalSpiritsChance(elemental, level) * (double)2.0F;
        } else {
            return super.getElementalSpiritsChance(elemental, level);
        }
    }
}
