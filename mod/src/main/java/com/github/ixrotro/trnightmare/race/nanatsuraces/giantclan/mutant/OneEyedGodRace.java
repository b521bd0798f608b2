/*
 * Defines the giant clan stage after MutantGiantRace and before GOD_OF_EARTH, with tuning read
 * from the OneEyedGod section of GiantClanConfig. It overrides the parent's config, evolution and
 * skill methods but not getAlignment, so it keeps MutantGiantRace's MAJIN alignment. Its private
 * cfg and getCfg hide the parent's, and the parent's own methods would still read the MutantGiant
 * section.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.giantclan.mutant;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GiantClanConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.battlewill.UtilityArts;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class OneEyedGodRace extends MutantGiantRace {
    private GiantClanConfig.OneEyedGod cfg;
    public OneEyedGodRace() {
        applyDefaultAttributeModifiers();
    }

    /**
     * Fetches and caches the OneEyedGod section on first use; the lookup runs again only while the
     * cache is still null.
     */
    private GiantClanConfig.OneEyedGod getCfg() {
        if (this.cfg == null) {
            GiantClanConfig full = ConfigRegistry.getConfig(GiantClanConfig.class);
            this.cfg = full.OneEyedGod;
        }
        return this.cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Overriding this stops the parent's getDefaultConfig, which returns the MutantGiant
        // section, from being used for this race.
        return this.getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        // A single forward target. The awakening, default and harvest festival methods below
        // return the same race, so every route from here leads to GOD_OF_EARTH.
        list.add(NeoNightmareRaces.GOD_OF_EARTH.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.MUTANT_GIANT.get());
        return list;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        // Built without calling super, so MutantGiantRace's resistances and race skills are absent
        // from this result unless listed again here.
        List<ManasSkill> list = new ArrayList<>();
        // Nullification
        list.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PAIN_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        // Race skills
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        list.add(UtilityArts.VIOLENT_BREAK.get());
        list.add(IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GOD_OF_EARTH.get();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GOD_OF_EARTH.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance raceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GOD_OF_EARTH.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Reads epRequirement from the OneEyedGod section rather than the parent's, and pairs it
        // with 100.0F as a single immutable entry.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100.0F);
    }
}
