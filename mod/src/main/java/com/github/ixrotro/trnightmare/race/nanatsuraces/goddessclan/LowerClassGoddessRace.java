/*
 * Defines the first goddess-clan race, whose only onward step is the medium-class goddess. Its
 * settings come from the LowerClassGoddess section of the goddess clan config, which is looked up
 * once per instance. Its evolution requirement is a fixed EP amount. Race lists are built through
 * the races helper, which resolves ids against the race registry, so a goddess race that is not
 * registered drops out of the list.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GoddessClanConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** First goddess stage. */
public class LowerClassGoddessRace extends DefaultRace {

    public LowerClassGoddessRace() {
        super(Difficulty.INTERMEDIATE);
        // MediumClassGoddessRace calls applyDefaultAttributeModifiers again from its own
        // constructor, so for that subclass it runs twice, the second time after the subclass's
        // fields are initialized.
        this.applyDefaultAttributeModifiers();
    }

    /** Resolved on first use; each race class reads only its own section. */
    private GoddessClanConfig.LowerClassGoddess cfg;

    private GoddessClanConfig.LowerClassGoddess getCfg() {
        // Fetched on the first call and kept for the life of the instance, so a section object
        // handed out later by the registry is not picked up.
        if (cfg == null) {
            cfg = ConfigRegistry.getConfig(GoddessClanConfig.class).LowerClassGoddess;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Resolved through races, so if MEDIUM_CLASS_GODDESS is not registered this returns an
        // empty list rather than one holding null.
        return races(NightmareRaces.MEDIUM_CLASS_GODDESS);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // No ids gives an empty list, since this is the start of the line and has no earlier race.
        return races();
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        // Unlike getNextEvolutions, this lookup is not filtered, so whatever the registry returns
        // for the id is passed straight on.
        return ManasRaceRegistryCompat.get(NightmareRaces.MEDIUM_CLASS_GODDESS);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MEDIUM_CLASS_GODDESS);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MEDIUM_CLASS_GODDESS);
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The only requirement, weighted 100, is a fixed 10000 EP, and nothing here is read from
        // the LowerClassGoddess section.
        return Map.of(new EvolutionRequirement.EPRequirement(10000.0), 100.0F);
    }

    /** Registered races for the given ids, skipping ids that are not registered. */
    protected static List<ManasRace> races(net.minecraft.resources.ResourceLocation... ids) {
        // Order follows the ids given, a new list is built on each call, and a call with no ids
        // returns an empty list.
        List<ManasRace> list = new ArrayList<>();
        for (net.minecraft.resources.ResourceLocation id : ids) {
            ManasRace race = ManasRaceRegistryCompat.get(id);
            if (race != null) list.add(race);
        }
        return list;
    }
}
