/*
 * Defines the final lion-line stage, built on BlackHeartedSageBeast with its own stats. Its skill
 * list is the same three entries ShadowedBeastSage grants, and it replaces the parent's armour
 * set. All forward getters return empty or null, which ends the chain here, while
 * getPreviousEvolutions points back one stage. The EP cost comes from config.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.LionSageBeast;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DemonBeastSageKing extends BlackHeartedSageBeast {

    public DemonBeastSageKing() {
        // Uses BlackHeartedSageBeast's protected constructor, so these stats, not
        // BLACK_HEARTED_SAGE's, reach the base race.
        super(NightmareAttributeStats.DEMON_BEAST_SAGE_KING);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        // Each call builds a new three-entry list. It does not include BlackHeartedSageBeast's
        // physical resistance or armour intrinsics, since super is not called.
        skills.add((TensuraSkill) ResistanceSkills.MAGIC_RESISTANCE.get());
        skills.add((TensuraSkill) ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add((TensuraSkill) ExtraSkills.ULTRA_INSTINCT.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The single predecessor is looked up by key each time this method is called.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE));
        return races;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // An empty list here, plus null from the three getters below, leaves no evolution out of
        // this race.
        return new ArrayList<>();
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(
            ManasRaceInstance previous, LivingEntity entity) {
        // The threshold is read from config on each call, so a changed EPToDemonBeastSageKing
        // value applies to the next check.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToDemonBeastSageKing.get());
    }
}
