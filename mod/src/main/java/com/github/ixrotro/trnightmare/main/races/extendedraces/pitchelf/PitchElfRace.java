/*
 * The pitch elf is the intermediate-difficulty base race of the darkness-aligned elf line. Every
 * pitch elf stage extends it. It grants darkness attack resistance and magic sense, and it offers
 * three evolutions: the ignorant pitch elf, which is the default, the enlightened vivid elf, and
 * the base library's enlightened elf. Spirit chances favour darkness: lesser darkness spirits are
 * given a chance of 100, and other darkness levels get double the parent chance. VividElfRace
 * mirrors this class with light in place of darkness.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf;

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
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class PitchElfRace extends NightmareDefaultRace {
    /**
     * Subclasses call this constructor with their own stats, and each keeps the INTERMEDIATE
     * difficulty.
     */
    protected PitchElfRace(NightmareRaceStats stats) {
        super(ManasRace.Difficulty.INTERMEDIATE, stats);
    }

    public PitchElfRace(){
        this(NightmareAttributeStats.PITCH_ELF);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        skills.add(ExtraSkills.MAGIC_SENSE.get());
        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> nextEvos = new ArrayList<>();
        nextEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.IGNORANT_PITCH_ELF));
        nextEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_VIVID_ELF));
        // The base library's race is looked up by its id through the same compat lookup that is
        // used for this mod's races.
        nextEvos.add(ManasRaceRegistryCompat.get(TensuraRaces.ENLIGHTENED_ELF.getId()));
        return nextEvos;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.IGNORANT_PITCH_ELF);
    }

    /**
     * Calls getDefaultEvolution virtually, so each subclass's default also becomes its awakening
     * target unless it overrides this method, as VilePitchElfRace does.
     */
    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return getDefaultEvolution(player);
    }

    /**
     * Names the ignorant stage directly instead of calling getDefaultEvolution.
     * IgnorantPitchElfRace overrides this method to follow its own default.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.IGNORANT_PITCH_ELF);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * Element must be non-null because equals is called on it. For darkness, a LESSER level
     * returns 100. Any other darkness level returns twice the parent chance, so a parent chance of
     * 15 gives 30. Every other element gets the parent chance unchanged.
     */
    public double getElementalSpiritsChance(Element element, SpiritualMagic.SpiritLevel level) {
        if (element.equals(Element.DARKNESS)){
            return level.equals(SpiritualMagic.SpiritLevel.LESSER)? 100 : RaceElementalSpiritsCompat.defaultParentChance(element, level)*2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(element, level);
    }
}
