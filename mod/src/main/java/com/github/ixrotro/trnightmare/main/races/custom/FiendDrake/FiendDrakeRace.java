/*
 * Defines Fiend Drake, the first stage of the fiend drake line and the base class of Dread Wyvern
 * and Abyss Scourge. Its protected constructor fixes the HARD difficulty and passes the chosen
 * stat table to NightmareDefaultRace, and every subclass constructor goes through it. The race
 * starts with flame, dragon-skin, regeneration and shadow skills. It guarantees an elemental with
 * darkness favoured, and every hook evolves it only into Dread Wyvern.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class FiendDrakeRace extends NightmareDefaultRace {

    protected FiendDrakeRace(NightmareRaceStats stats) {
        // Difficulty is hard-coded here, so subclasses cannot choose a different one through the
        // stats argument.
        super(ManasRace.Difficulty.HARD, stats);
    }
    public FiendDrakeRace() {
        // Supplies the FIEND_DRAKE stat table for the base race itself.
        this(NightmareAttributeStats.FIEND_DRAKE);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Fresh list each call with the player unused; both shown subclasses replace this list
        // rather than extend it.
        List<TensuraSkill> list = new ArrayList<>();
        list.add((TensuraSkill) ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        list.add((TensuraSkill)IntrinsicSkills.FLAME_BREATH.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_SKIN.get());
        list.add((TensuraSkill)CommonSkills.SELF_REGENERATION.get());
        list.add((TensuraSkill)ExtraSkills.SHADOW_MOTION.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Dread Wyvern is the sole next stage, and the three hooks below return the same race.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN));
        return list;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN);
    }

    public boolean hasGuaranteeElemental() {
        // Returns true without any check; Dread Wyvern repeats the override with the same value.
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // A greater darkness spirit gets a fixed 100.0, lesser darkness levels get twice the
        // parent default (10.0 becomes 20.0), and every other element returns the default
        // untouched.
        if (elemental.equals(Element.DARKNESS)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2.0;
        } else {
            return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
        }
    }
}
