/*
 * Defines the second stage of the monkey sage beast line, branching from CalamitySageBeast and
 * leading to ChaosBornSage. It passes a stat block up to CalamitySageBeast and returns its own
 * skill list. It names one previous and one next race through ManasRaceRegistryCompat, and charges
 * an evolution cost read from config. ChaosBornSage and MonkeyKingCalamity extend this class, so
 * they override every one of these getters.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.MonkeySageBeast;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.CalamitySageBeast;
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

    /**
     * Default constructor for this stage, supplying TRICKSTER_SAGE stats.
     */
    public TricksterSageBeast() {
        super(NightmareAttributeStats.TRICKSTER_SAGE);
    }

    /**
     * Subclasses call this to replace the TRICKSTER_SAGE stats with their own, as ChaosBornSage
     * does.
     */
    protected TricksterSageBeast(NightmareRaceStats stats) {
        super(stats);
    }

    // --- INTRINSIC SKILLS ---
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Three skills in a fresh mutable list per call; nothing from CalamitySageBeast's skill
        // list is added, since super is not called.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.BODY_ARMOR.get());
        return list;
    }

    // --- EVOLUTION TREE ---
    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The race is looked up by registry key each time this runs, not at construction.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE));
        return list;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // Default, awakening and festival routes all lead to CHAOS_BORN_SAGE, matching the single
        // entry in getNextEvolutions.
        return ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE);
    }

    // --- EVOLUTION REQUIREMENTS ---
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Cost to reach this stage, read from the EPToTricksterSage config entry each time it is
        // asked for.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToTricksterSage.get());
    }

}
