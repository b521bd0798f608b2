/*
 * Defines the third stage of the monkey sage beast line, between TricksterSageBeast and
 * MonkeyKingCalamity. The class extends its predecessor stage, and its successor extends it.
 * Because of that, each stage overrides every skill and evolution getter so the parent's answers
 * do not leak through. Stats come from the constructor, skills and evolution links come from fresh
 * lists built on each call, and the evolution cost comes from a config entry.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.MonkeySageBeast;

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
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class ChaosBornSage extends TricksterSageBeast {

    /**
     * Public constructor for this stage itself; it hands the CHAOS_BORN_SAGE stat block up the
     * chain.
     */
    public ChaosBornSage() {
        super(NightmareAttributeStats.CHAOS_BORN_SAGE);
    }

    /**
     * Lets a subclass such as MonkeyKingCalamity supply its own stat block instead of this
     * stage's.
     */
    protected ChaosBornSage(NightmareRaceStats stats) {
        super(stats);
    }

    // --- INTRINSIC SKILLS ---
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built without calling super, so TricksterSageBeast's skills are not part
        // of this result; each call returns a separate mutable list.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        list.add(ExtraSkills.ULTRA_INSTINCT.get());
        return list;
    }

    // --- EVOLUTION TREE ---
    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // This is the single forward link. The default, awakening and festival getters below all
        // resolve the same MONKEY_KING_CALAMITY entry, so changing the target means editing all
        // four.
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY));
        return list;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY);
    }

    // --- EVOLUTION REQUIREMENTS ---
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The config entry is read on each call rather than stored in a field.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToChaosBornSage.get());
    }

}
