/*
 * Defines a lion-line sage-beast stage that follows ShadowedBeastSage and leads to the lion-demon
 * stage. It overrides the inherited skill list with one physical resistance and two armour-type
 * intrinsics. The public constructor supplies this stage's stats, and the protected one lets
 * DemonBeastSageKing pass its own stats up the chain. The three forward single-race getters and
 * the next-evolution list all name the same key, and the EP requirement is pulled from config.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.LionSageBeast;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class BlackHeartedSageBeast extends ShadowedBeastSage {

    public BlackHeartedSageBeast() {
        super(NightmareAttributeStats.BLACK_HEARTED_SAGE);
    }

    /**
     * Lets DemonBeastSageKing send its own stats through this class and ShadowedBeastSage to
     * DarkSageBeast.
     */
    protected BlackHeartedSageBeast(NightmareRaceStats stats) {
        super(stats);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        // A fresh list is built on each call, and ShadowedBeastSage's resistance, regeneration and
        // instinct are not carried over because super is never consulted.
        skills.add((TensuraSkill) ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        skills.add((TensuraSkill) IntrinsicSkills.DRAGON_SKIN.get());
        skills.add((TensuraSkill) IntrinsicSkills.BODY_ARMOR.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The one predecessor key is resolved through the compat registry on each call.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE));
        return races;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The default, awakening and harvest-festival getters below return this same key, so every
        // route from this stage ends at one race. Change all four together.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE));
        return races;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(
            ManasRaceInstance previous, LivingEntity entity) {
        // The config value is read at call time, so the threshold follows the current
        // EPToBlackHeartedSageBeast setting.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToBlackHeartedSageBeast.get());
    }
}
