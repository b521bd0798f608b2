/*
 * Defines the Sage Beast branch reached through awakening. It uses the CALAMITY_SAGE_BEAST stat
 * block, lists its own intrinsic skills, and links back to SAGE_BEAST and forward to
 * TRICKSTER_SAGE. Entry is gated on a configured EP amount. Each getter builds its answer fresh on
 * every call and never looks at the player passed in.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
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

public class CalamitySageBeast extends SageBeastRace{

    /**
     * Public no-argument form that creates this race with its own stats. The protected constructor
     * below lets a further subclass supply different stats while keeping these overrides and the
     * EASY difficulty fixed in SageBeastRace.
     */
    public CalamitySageBeast() {
        super(NightmareAttributeStats.CALAMITY_SAGE_BEAST);
    }

    protected CalamitySageBeast(NightmareRaceStats raceStats) {
        super(raceStats);
    }

    /**
     * Replaces the base list rather than extending it: super is not called, so the Sage Beast
     * starting skills are not carried over. The result holds just these four skills, with
     * CALAMITY_CHI taken from this mod's own IntrinsicSkills registry.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skillList = new ArrayList<>();

        skillList.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        skillList.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        skillList.add(ExtraSkills.ULTRA_INSTINCT.get());

        skillList.add(IntrinsicSkills.CALAMITY_CHI.get());

        return skillList;
    }

    /**
     * SAGE_BEAST is the only predecessor listed, matching the awakening entry in SageBeastRace.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previousEvolutions = new ArrayList<>();

        previousEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.SAGE_BEAST));

        return previousEvolutions;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> nextEvolutions = new ArrayList<>();

        nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE));

        return nextEvolutions;
    }

    /**
     * The default, awakening and harvest festival routes all return TRICKSTER_SAGE, so the route
     * taken makes no difference from this tier.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE);
    }

    /**
     * The requirement is the EPToCalamitySageBeast config value passed to epOnly. It is read on
     * each call, so the threshold follows whatever the config currently holds.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity entity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToCalamitySageBeast.get());
    }
}
