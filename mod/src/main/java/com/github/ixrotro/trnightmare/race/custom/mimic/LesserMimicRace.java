/*
 * Defines the first stage of the mimic line on MimicRaceBase with the LESSER_MIMIC stats, giving
 * three intrinsic skills and pointing every evolution query at the shadow mimic. getNextEvolutions
 * and the three evolution getters each name that race, so a change to the path must update all
 * four together.
 */
package com.github.ixrotro.trnightmare.race.custom.mimic;

import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Its only next race is the shadow mimic, and every evolution path returns that same race.
 */
public class LesserMimicRace extends MimicRaceBase {

    public LesserMimicRace() {
        // The LESSER_MIMIC entry supplies this race's attribute values, so change that entry to
        // retune the race.
        super(NightmareAttributeStats.LESSER_MIMIC);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // Immutable single-entry list, kept in step with the three getters below.
        return List.of(NeoNightmareRaces.SHADOW_MIMIC.get());
    }

    /**
     * Always reports majin.
     */
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Returns a new list on each call. These three skills also appear in the eidolon's list.
        List<TensuraSkill> Skill = new ArrayList<>();
        Skill.add(CommonSkills.SELF_REGENERATION.get());
        Skill.add(ExtraSkills.MAGIC_SENSE.get());
        Skill.add(IntrinsicSkills.POSSESSION.get());
        return Skill;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        // Never returns null despite the annotation, so a default evolution always exists.
        return NeoNightmareRaces.SHADOW_MIMIC.get();
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return NeoNightmareRaces.SHADOW_MIMIC.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return NeoNightmareRaces.SHADOW_MIMIC.get();
    }
}
