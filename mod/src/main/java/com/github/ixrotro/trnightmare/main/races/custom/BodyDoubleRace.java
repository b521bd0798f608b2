/*
 * Defines a hard-difficulty race on BODY_DOUBLE_RACE_STATS that grants magic resistance,
 * possession and self-regeneration, and whose only evolution target is PARALLEL_EXISTENCE.
 * Elemental spirit odds are raised for flame and left at the parent rate for every other element.
 */
package com.github.ixrotro.trnightmare.main.races.custom;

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
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class BodyDoubleRace extends NightmareDefaultRace {

    public BodyDoubleRace() {
        super(ManasRace.Difficulty.HARD, NightmareAttributeStats.BODY_DOUBLE_RACE_STATS);
    }

    /**
     * Lets a subclass choose both its difficulty and its stat block while inheriting this class's
     * skills, evolutions and spirit odds.
     */
    protected BodyDoubleRace(ManasRace.Difficulty difficulty, NightmareRaceStats attributeStats) {
        super(difficulty, attributeStats);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player oldPlayer) {
        // Built fresh on each call, holding one resistance, one intrinsic and one common skill.
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        skills.add(IntrinsicSkills.POSSESSION.get());
        skills.add(CommonSkills.SELF_REGENERATION.get());
        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player oldPlayer) {
        List<ManasRace> list = new ArrayList<>();
        // This single next evolution matches the default, awakening and harvest festival targets
        // below, so all four methods must change together.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player oldPlayer) {
        return ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player oldPlayer) {
        return ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player oldPlayer) {
        return ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element element, SpiritualMagic.SpiritLevel level) {
        // Flame at GREATER returns a flat 100, and flame at any other level returns the parent
        // chance doubled, e.g. 10 becomes 20; other elements get the parent chance as is.
        if (element.equals(Element.FLAME))
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100d
                    : RaceElementalSpiritsCompat.defaultParentChance(element, level)*2;

        return RaceElementalSpiritsCompat.defaultParentChance(element, level);
    }
}
