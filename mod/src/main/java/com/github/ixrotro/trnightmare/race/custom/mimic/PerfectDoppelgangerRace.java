/*
 * Final stage of the mimic race line. It is reached from Eidolon, offers no further evolution, and
 * adds four intrinsic skills to the inherited hiding behaviour. Its evolution requirement is a
 * single EP threshold read from the races config.
 */
package com.github.ixrotro.trnightmare.race.custom.mimic;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PerfectDoppelgangerRace extends MimicRaceBase {
    public PerfectDoppelgangerRace() {
        super(NightmareAttributeStats.PERFECT_DOPPELGANGER);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance current, LivingEntity livingEntity) {
        // The config value is read at each call, so config changes apply without rebuilding the
        // race.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToPerfectDoppelganger.get());
    }

    public List<ManasRace> getPreviousEvolutions(Player player) {
        return List.of(NeoNightmareRaces.EIDOLON.get());
    }

    public boolean isMajin() {
        return true;
    }

    /**
     * Along with isMajin and isDivine, this flags the race as belonging to all three categories.
     */
    public boolean isSpiritual() {
        return true;
    }

    public boolean isDivine() {
        return true;
    }

    /**
     * A new mutable list is built on every call, replacing the empty list from MimicRaceBase.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.POSSESSION.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        return list;
    }

    /**
     * The empty list marks this as the end of the evolution chain.
     */
    public List<ManasRace> getNextEvolutions(Player player) {
        return List.of();
    }
}
