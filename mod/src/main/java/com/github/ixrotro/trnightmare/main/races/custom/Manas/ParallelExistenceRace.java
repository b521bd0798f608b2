/*
 * Defines the Parallel Existence race, which follows BodyDoubleRace and evolves only into
 * EinherjarRace, itself a subclass of this class. It grants abnormal condition nullification,
 * ultraspeed regeneration, ultra instinct and Great Sage. It favours water spirits: a greater
 * water spirit returns 100 and other water levels double the parent default. Three constructors
 * serve the public default, a subclass with custom stats, and a caller that chooses only the
 * difficulty; all three end in BodyDoubleRace's difficulty-and-stats constructor.
 */
package com.github.ixrotro.trnightmare.main.races.custom.Manas;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.custom.BodyDoubleRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class ParallelExistenceRace extends BodyDoubleRace {

    public ParallelExistenceRace() {
        // Passes HARD difficulty and the parallel existence stats directly to BodyDoubleRace.
        super(ManasRace.Difficulty.HARD, NightmareAttributeStats.PARALLEL_EXISTENCE_RACE_STATS);
    }

    protected ParallelExistenceRace(ManasRace.Difficulty difficulty, NightmareRaceStats stats) {
        // EinherjarRace's protected constructor forwards here, so its difficulty and stats reach
        // BodyDoubleRace through this call.
        super(difficulty, stats);
    }

    /** Used by the race package's EinherjarRace, which applies its own config values. */
    protected ParallelExistenceRace(ManasRace.Difficulty difficulty) {
        // Keeps the parallel existence stats but lets the caller pick the difficulty, delegating
        // to the two-argument constructor.
        this(difficulty, NightmareAttributeStats.PARALLEL_EXISTENCE_RACE_STATS);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Four skills go into a new list on each call. EinherjarRace replaces this list rather
        // than adding to it.
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add(ExtraSkills.ULTRA_INSTINCT.get());
        skills.add(UniqueSkills.GREAT_SAGE.get());
        return skills;
    }

    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.BODY_DOUBLE));
        return races;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // EinherjarRace is the only successor, and the three evolution getters below return it
        // too.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.EINHERJAR));
        return races;
    }

    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EINHERJAR);
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EINHERJAR);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EINHERJAR);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {

        // For WATER, GREATER returns 100; at any other level a default of 8 becomes 16.
        if (elemental.equals(Element.WATER)){
            if (level.equals(SpiritualMagic.SpiritLevel.GREATER)){
                return 100;
            } else {
                return RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
            }
        }

        // Other elements, including wind, which EinherjarRace favours, use the default unchanged.
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

}
