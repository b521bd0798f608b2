/*
 * Defines the Sage Beast branch reached through the harvest festival. It uses the DARK_SAGE_BEAST
 * stats, returns its own skill list, and points back to SAGE_BEAST and forward to SHADOWED_SAGE.
 * Entry is gated on a configured EP amount. All lists and races are looked up anew on each call,
 * and the player argument never changes the answer.
 */
package com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace;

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

public class DarkSageBeast extends SageBeastRace{

    /**
     * Gives this race its own stat block. The protected constructor keeps the same overrides
     * available to subclasses that pass other stats.
     */
    public DarkSageBeast() {
        super(NightmareAttributeStats.DARK_SAGE_BEAST);
    }

    protected DarkSageBeast(NightmareRaceStats raceStats) {
        super(raceStats);
    }

    /**
     * Two classes named IntrinsicSkills are in play here. The imported Tensura one supplies
     * DRAGON_SKIN and BODY_ARMOR, while DARK_CHI comes from this mod's registry and is written
     * with its full package name to avoid the clash. The base Sage Beast skills are not included,
     * since super is not called.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skillList = new ArrayList<>();

        skillList.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        skillList.add(IntrinsicSkills.DRAGON_SKIN.get());
        skillList.add(IntrinsicSkills.BODY_ARMOR.get());

        skillList.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DARK_CHI.get());

        return skillList;
    }

    /**
     * SAGE_BEAST is the only predecessor listed, matching the harvest festival entry in
     * SageBeastRace.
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

        nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE));

        return nextEvolutions;
    }

    /**
     * Default, awakening and harvest festival all lead to SHADOWED_SAGE, so every route from this
     * tier ends at the same race.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE);
    }

    /**
     * Only EP is required, taken from EPToDarkSageBeast at call time.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity entity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToDarkSageBeast.get());
    }
}
