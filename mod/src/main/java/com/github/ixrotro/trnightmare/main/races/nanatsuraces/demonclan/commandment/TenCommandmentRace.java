/*
 * Divine demon race branching from HIGH_CLASS_DEMON with no further evolution. Its next-evolution
 * list is empty, and its default, awakening and harvest festival evolutions are all null. It
 * grants the same five fixed skills as HellRizerRace, but without the random unique skill. It does
 * not override getNightmareEvolutionRequirements, so it keeps HighClassDemonRace's EpToHighDemon
 * and 2.0 requirement, and it stays majin through the parent.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.commandment;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.HighClassDemonRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class TenCommandmentRace extends HighClassDemonRace {

    public TenCommandmentRace() {
        // The TEN_COMMANDMENT stats replace HIGH_DEMON through the protected parent constructor.
        super(NightmareAttributeStats.TEN_COMMANDMENT);
    }

    public boolean isDivine() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A fixed list: the same five entries in the same order on every call.
        List<TensuraSkill> skills = new ArrayList<>();

        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        skills.add(ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
        skills.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());

        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // An empty list, so no race follows this one.
        return new ArrayList<>();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> evolutions = new ArrayList<>();
        evolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.HIGH_CLASS_DEMON));
        return evolutions;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // Replaces the inherited DEMON_KNIGHT default with null. Awakening and harvest festival
        // are also set to null below, so nothing depends on the parent routing them through this
        // method.
        return null;
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }
}
