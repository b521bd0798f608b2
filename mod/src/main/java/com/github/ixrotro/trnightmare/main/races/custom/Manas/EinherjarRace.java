/*
 * Defines the Einherjar race, the stage between ParallelExistenceRace and the MANAS race, created
 * at HARD difficulty with its own stats. It grants Great Sage, possession and self-regeneration,
 * and points every evolution route at MANAS. It favours wind spirits: a greater wind spirit
 * returns 100, while lower wind levels double the parent default. It overrides no evolution
 * requirement, so that behaviour comes from its superclass chain.
 */
package com.github.ixrotro.trnightmare.main.races.custom.Manas;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class EinherjarRace extends ParallelExistenceRace {

    public EinherjarRace() {
        // The public constructor fixes HARD difficulty and the Einherjar stats. The protected one
        // below lets a subclass choose both.
        super(ManasRace.Difficulty.HARD, NightmareAttributeStats.EINHERJAR_RACE_STATS);
    }

    protected EinherjarRace(ManasRace.Difficulty difficulty, NightmareRaceStats stats) {
        super(difficulty, stats);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // ParallelExistenceRace also grants Great Sage, so it appears in both stages' lists.
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(UniqueSkills.GREAT_SAGE.get());
        skills.add(IntrinsicSkills.POSSESSION.get());
        skills.add(CommonSkills.SELF_REGENERATION.get());
        return skills;
    }

    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE));
        return races;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The single next evolution is the MANAS race, the same race the default, awakening and
        // harvest festival getters return.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.MANAS));
        return races;
    }

    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MANAS);
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MANAS);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MANAS);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {

        // Wind is the favoured element here, whereas ParallelExistenceRace favours water.
        if (elemental.equals(Element.WIND)){
            if (level.equals(SpiritualMagic.SpiritLevel.GREATER)){
                return 100;
            } else {
                // A parent default of 12 for a lesser wind spirit yields 24.
                return RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
            }
        }

        // All non-wind elements keep the parent default untouched.
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

}
