/*
 * Defines the third stage of the chain CalamitySageBeast, TricksterSageBeast, ChaosBornSage,
 * MonkeyKingCalamity. It is reached from Trickster Sage and leads only to Monkey King Calamity,
 * with an EP threshold from config as its requirement. The protected constructor lets
 * MonkeyKingCalamity reuse this class with its own stat block. Each override builds a fresh list
 * or does a registry lookup, so a caller may change a returned list without affecting the race.
 */
package com.github.ixrotro.trnightmare.race.custom.SageBeastRace.MonkeySageBeast;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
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
    public ChaosBornSage() {
        super(NightmareAttributeStats.CHAOS_BORN_SAGE);
    }

    /**
     * Lets a subclass substitute its own stats. MonkeyKingCalamity passes MONKEY_KING_CALAMITY
     * here so it keeps this class's behaviour with different attributes.
     */
    protected ChaosBornSage(NightmareRaceStats stats) {
        super(stats);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Built from scratch instead of extending the parent's list, so none of
        // TricksterSageBeast's skills appear here unless they are added again below.
        List<TensuraSkill> intrinsicSkills = new ArrayList<>();

        intrinsicSkills.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        intrinsicSkills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        intrinsicSkills.add(ExtraSkills.ULTRA_INSTINCT.get());

        return intrinsicSkills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE));
        return list;
    }
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY));
        return list;
    }

    /**
     * The default, awakening and harvest festival routes all resolve to the single successor
     * listed in getNextEvolutions, so there is no branch to choose.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY);
    }
    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY);
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP threshold is fetched from NightmareRacesConfig on each call rather than stored in
        // the race, using the entry named after this class.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToChaosBornSage.get());
    }
}
