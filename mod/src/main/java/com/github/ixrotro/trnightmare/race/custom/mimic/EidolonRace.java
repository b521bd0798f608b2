/*
 * Defines a mimic-line race on MimicRaceBase, handing the EIDOLON stat entry to the superclass and
 * answering the race system's evolution and skill queries, each of which takes a Player. The skill
 * getter and the three evolution getters read registered entries through get() on every call
 * rather than caching them in fields, so the answers always come from the live registries.
 */
package com.github.ixrotro.trnightmare.race.custom.mimic;

import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Evolves only into the perfect doppelganger. The default, awakening and harvest festival paths
 * all return it, matching getNextEvolutions.
 */
public class EidolonRace extends MimicRaceBase {

    public EidolonRace() {
        // This race's attribute values come from the EIDOLON entry passed up here, so change that
        // entry to retune the race rather than editing this class.
        super(NightmareAttributeStats.EIDOLON);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // List.of gives an immutable list, so callers cannot add to it; if another next race is
        // added here, the three getters below still name only the perfect doppelganger.
        return List.of(NeoNightmareRaces.PERFECT_DOPPELGANGER.get());
    }

    /**
     * Always reports majin.
     */
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Returns a new list on each call. It holds the lesser mimic's three skills plus physical
        // and spiritual attack resistance.
        List<TensuraSkill> Skill = new ArrayList<>();
        Skill.add(CommonSkills.SELF_REGENERATION.get());
        Skill.add(ExtraSkills.MAGIC_SENSE.get());
        Skill.add(IntrinsicSkills.POSSESSION.get());
        Skill.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        Skill.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        return Skill;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        // Never returns null despite the annotation, so this race always has a default evolution.
        return NeoNightmareRaces.PERFECT_DOPPELGANGER.get();
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return NeoNightmareRaces.PERFECT_DOPPELGANGER.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return NeoNightmareRaces.PERFECT_DOPPELGANGER.get();
    }
}
