/*
 * Defines the final stage of the monkey sage beast line, reached from ChaosBornSage. It extends
 * ChaosBornSage through that class's protected constructor to swap in its own stat block. It
 * overrides every evolution getter with empty or null answers, so the inherited forward link,
 * which names this very stage, is not reused.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.MonkeySageBeast;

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

public class MonkeyKingCalamity extends ChaosBornSage {

    /**
     * Goes through ChaosBornSage's protected constructor, so the CHAOS_BORN_SAGE stats are never
     * applied to this stage.
     */
    public MonkeyKingCalamity() {
        super(NightmareAttributeStats.MONKEY_KING_CALAMITY);
    }

    // --- INTRINSIC SKILLS ---
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Four skills built from scratch; none of ChaosBornSage's list carries over, and
        // ULTRA_INSTINCT appears here only because it is listed again explicitly.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.ULTRA_INSTINCT.get());
        return list;
    }

    // --- EVOLUTION TREE ---
    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // An empty list, not null, marks the end of the line; without this override the inherited
        // method would name this class's own registry entry.
        return new ArrayList<>();
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // Null here and in the two getters below means there is no automatic evolution target.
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

    // --- EVOLUTION REQUIREMENTS ---
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Cost of reaching this stage from ChaosBornSage, taken from the EPToMonkeyKingCalamity
        // entry on each call.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToMonkeyKingCalamity.get());
    }

}
