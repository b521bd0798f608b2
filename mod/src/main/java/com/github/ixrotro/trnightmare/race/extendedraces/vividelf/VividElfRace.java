/*
 * Defines the root Vivid Elf race, an intermediate-difficulty race that later Vivid Elf stages
 * subclass. It gives two intrinsic skills and offers three next races, with Enlightened Vivid Elf
 * as the default. It also guarantees elemental spirits and raises the chance for Light spirits.
 * Subclasses reuse its skills, the elemental guarantee and the spirit chances unless they override
 * them.
 */
package com.github.ixrotro.trnightmare.race.extendedraces.vividelf;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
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

public class VividElfRace extends NightmareDefaultRace {
    /**
     * Subclasses pass their own stats here; the difficulty stays INTERMEDIATE for every stage that
     * chains through this constructor.
     */
    protected VividElfRace(NightmareRaceStats attributeStats) {
        super(ManasRace.Difficulty.INTERMEDIATE, attributeStats);
    }

    public VividElfRace() {
        this(NightmareAttributeStats.VIVID_ELF);
    }

    /**
     * Builds a new list on each call, so callers may change the result without touching other
     * calls.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        skills.add(ExtraSkills.MAGIC_SENSE.get());

        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_VIVID_ELF));
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.IGNORANT_PITCH_ELF));
        // The Tensura race is looked up by its id through the same compat helper used for this
        // mod's own races.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.ENLIGHTENED_ELF.getId()));
        return races;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_VIVID_ELF);
    }

    /**
     * Delegates through dynamic dispatch, so in each subclass this returns that subclass's default
     * evolution, or null in the Divine stage.
     */
    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return getDefaultEvolution(player);
    }

    /**
     * Names the race directly instead of calling getDefaultEvolution; subclasses override this
     * themselves.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_VIVID_ELF);
    }

    /**
     * Returns true here and in every subclass, none of which override it.
     */
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * Get the Elemental Spirits summoning rate
     *
     * @return The chance to get Elemental Spirits
     **/
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // Only Light differs from the parent's rate. For Lesser Light spirits the rate is fixed at
        // 100.0. For other Light levels it is twice the default; for example, a default of 15.0
        // gives 30.0.
        if(elemental.equals(Element.LIGHT)){
            return level.equals(SpiritualMagic.SpiritLevel.LESSER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

}
