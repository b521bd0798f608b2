/*
 * Middle stage of the mimic race line: it comes from Shadow Mimic and leads only to Eidolon. It
 * keeps the hiding ability from MimicRaceBase and adds self-regeneration, possession and two
 * resistances. Entry is gated by an EP threshold taken from the races config.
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

import org.jetbrains.annotations.Nullable;

public class ThoughtLeechRace extends MimicRaceBase {
    public ThoughtLeechRace() {
        super(NightmareAttributeStats.THOUGHT_LEECH);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance current, LivingEntity livingEntity) {
        // The threshold is read from NightmareRacesConfig on each call, so edits there change the
        // requirement for new checks.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToThoughtLeech.get());
    }

    public List<ManasRace> getPreviousEvolutions(Player player) {
        return List.of(NeoNightmareRaces.SHADOW_MIMIC.get());
    }

    /**
     * Eidolon is the only listed next race and matches the three evolution getters below.
     */
    public List<ManasRace> getNextEvolutions(Player player) {
        return List.of(NeoNightmareRaces.EIDOLON.get());
    }

    public boolean isMajin() {
        return true;
    }

    /**
     * Dark and spiritual resistances here become physical resistance and spiritual nullification
     * at the final stage.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.POSSESSION.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        return list;
    }

    /**
     * The default, awakening and harvest festival evolutions all return Eidolon, so each route
     * leads to the same race.
     */
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return NeoNightmareRaces.EIDOLON.get();
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return NeoNightmareRaces.EIDOLON.get();
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return NeoNightmareRaces.EIDOLON.get();
    }
}
