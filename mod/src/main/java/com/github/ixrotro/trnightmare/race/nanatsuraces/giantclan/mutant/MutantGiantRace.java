/*
 * Defines the giant clan stage between GiantWarrior and OneEyedGodRace, with MAJIN alignment and
 * its own MutantGiant config section. Every evolution query points forward to ONE_EYED_GOD and
 * back to GIANT_WARRIOR. Both getDefaultConfig and getEvolutionRequirements read the section that
 * getCfg caches lazily. The intrinsic skills are a fixed list of four resistances and four race
 * skills, built anew on each call.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.giantclan.mutant;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GiantClanConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.GiantWarrior;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class MutantGiantRace extends GiantWarrior {
    /**
     * This field is private and separate from any same-named field in a subclass, so
     * OneEyedGodRace keeps its own cache.
     */
    private GiantClanConfig.MutantGiant cfg;
    public MutantGiantRace() {
        applyDefaultAttributeModifiers();
    }

    /**
     * Caches this class's own MutantGiant section on first call. Because it is private,
     * GiantWarrior's lookups still read their own section.
     */
    private GiantClanConfig.MutantGiant getCfg() {
        if (this.cfg == null) {
            GiantClanConfig full = ConfigRegistry.getConfig(GiantClanConfig.class);
            this.cfg = full.MutantGiant;
        }
        return this.cfg;
    }

    @Override
    public Alignment getAlignment() {
        // Fixed for every entity. OneEyedGodRace does not override this method, so it inherits
        // MAJIN too.
        return Alignment.MAJIN;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // The cached MutantGiant section is returned as RaceConfig.Default, so that section type
        // must extend it for this to compile.
        return this.getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // A fresh mutable list with a single next stage is built on each call. Together with the
        // three single-target methods below, every path from this stage leads to ONE_EYED_GOD.
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.ONE_EYED_GOD.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        // Only the direct predecessor is listed, matching OneEyedGodRace, which names this race as
        // its own previous stage.
        list.add(NeoNightmareRaces.GIANT_WARRIOR.get());
        return list;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // Built from scratch, with nothing taken from GiantWarrior. A skill wanted at this
        // stage must be listed here.
        List<ManasSkill> list = new ArrayList<>();
        // Resistances
        list.add(ResistanceSkills.PAIN_RESISTANCE.get());
        list.add(ResistanceSkills.PIERCE_RESISTANCE.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        // Race skills
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        list.add(IntrinsicSkills.GIANT_DANCE.get());
        list.add(IntrinsicSkills.MAGICAL_EYE.get());
        list.add(IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // The awakening, default and harvest festival routes all return the same target, so
        // whichever route applies, the resulting race is the same.
        return NeoNightmareRaces.ONE_EYED_GOD.get();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.ONE_EYED_GOD.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.ONE_EYED_GOD.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // The threshold comes from this class's own section through the private getCfg and is
        // paired with 100.0F in an immutable single-entry map.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100.0F);
    }
}
