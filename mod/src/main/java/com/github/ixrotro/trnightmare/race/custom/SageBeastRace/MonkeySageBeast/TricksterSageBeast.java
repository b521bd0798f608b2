/*
 * Defines the second stage of the monkey sage-beast chain. It follows CalamitySageBeast, which it
 * extends, and leads only to ChaosBornSage. The public constructor fixes the TRICKSTER_SAGE stats,
 * while the protected one lets ChaosBornSage, and through it MonkeyKingCalamity, inherit this
 * class's behaviour with their own stats. Skills, evolution links and the EP requirement are all
 * overridden, and each override returns a freshly built value.
 */
package com.github.ixrotro.trnightmare.race.custom.SageBeastRace.MonkeySageBeast;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.CalamitySageBeast;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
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

public class TricksterSageBeast extends CalamitySageBeast {
    public TricksterSageBeast() {
        super(NightmareAttributeStats.TRICKSTER_SAGE);
    }
    /**
     * Needed by subclasses: without it ChaosBornSage could not pass its own stat block, since the
     * public constructor always supplies TRICKSTER_SAGE.
     */
    protected TricksterSageBeast(NightmareRaceStats stats) {
        super(stats);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Starts empty instead of calling super, so the returned list holds only the three skills
        // added below and nothing from CalamitySageBeast's version.
        List<TensuraSkill> intrinsicSkills = new ArrayList<>();

        intrinsicSkills.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        intrinsicSkills.add(IntrinsicSkills.DRAGON_SKIN.get());
        intrinsicSkills.add(IntrinsicSkills.BODY_ARMOR.get());

        return intrinsicSkills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST));
        return list;
    }
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE));
        return list;
    }

    /**
     * The default, awakening and harvest festival routes all point at ChaosBornSage, matching the
     * single entry in getNextEvolutions.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE);
    }
    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE);
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP threshold comes from the EPToTricksterSage config entry and is read on each call,
        // so it follows the current config value.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToTricksterSage.get());
    }
}
