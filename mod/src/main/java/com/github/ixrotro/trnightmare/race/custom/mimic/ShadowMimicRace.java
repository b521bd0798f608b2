/*
 * Sets up one stage of the mimic line on top of MimicRaceBase, so it inherits the hide-in-block
 * ability and the per-tick hiding check from that base. Its links are fixed registry lookups:
 * Lesser Mimic before it and Thought Leech after it, with every forward route agreeing. The stage
 * itself only supplies stats, the EP cost of entering it, majin status and its own skill list.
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
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Evolves from Lesser Mimic and leads only to Thought Leech.
 */
public class ShadowMimicRace extends MimicRaceBase {
    /**
     * Only the stats are chosen here. The difficulty is fixed by MimicRaceBase for every mimic
     * stage.
     */
    public ShadowMimicRace() {
        super(NightmareAttributeStats.SHADOW_MIMIC);
    }

    /**
     * This is the cost of entering this stage, not of leaving it. ThoughtLeechRace supplies the
     * cost of the next step.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance current, LivingEntity livingEntity) {
        // The EP threshold to reach this race is read from config on each call.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToShadowMimic.get());
    }

    /**
     * List.of gives an immutable single-element list. It would throw if the registry supplier
     * returned null.
     */
    public List<ManasRace> getNextEvolutions(Player player) {
        return List.of(NeoNightmareRaces.THOUGHT_LEECH.get());
    }

    /**
     * Majin, like the other mimic stages shown.
     */
    public boolean isMajin() {
        return true;
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A fresh list on every call. Magic sense and poison nullification appear only at this
        // stage.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        list.add(IntrinsicSkills.POSSESSION.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.POISON_NULLIFICATION.get());
        return list;
    }

    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // The default, awakening and harvest festival paths all lead to Thought Leech, matching
        // getNextEvolutions.
        return NeoNightmareRaces.THOUGHT_LEECH.get();
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return NeoNightmareRaces.THOUGHT_LEECH.get();
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return NeoNightmareRaces.THOUGHT_LEECH.get();
    }

    /**
     * Lesser Mimic is the only predecessor. ThoughtLeechRace lists this race as its predecessor,
     * which links the two stages in both directions.
     */
    public List<ManasRace> getPreviousEvolutions(Player player) {
        return List.of(NeoNightmareRaces.LESSER_MIMIC.get());
    }
}
