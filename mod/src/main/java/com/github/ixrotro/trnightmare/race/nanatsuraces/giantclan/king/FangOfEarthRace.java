/*
 * Defines Fang of Earth, the race between giant elder and giant king, by extending GiantElderRace
 * and overriding its evolution links, skills, config and requirements. Its FangOfEarth config
 * section is cached in a private field separate from the parent's, so getDefaultConfig and
 * getEvolutionRequirements read this section rather than the giant elder one. Next, awakening,
 * default and harvest festival evolution all lead to the giant king. The race also reports itself
 * as carrying the divine tag.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.giantclan.king;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GiantClanConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class FangOfEarthRace extends GiantElderRace {

    public FangOfEarthRace() {
        // The implicit super() first runs GiantElderRace's constructor, which makes this same
        // call, so this line runs after the parent's.
        applyDefaultAttributeModifiers();
    }

    private GiantClanConfig.FangOfEarth cfg;
    private GiantClanConfig.FangOfEarth getCfg(){
        if(cfg==null){
            var c = ConfigRegistry.getConfig(GiantClanConfig.class);
            cfg=c.FangOfEarth;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig(){
        return getCfg();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.GIANT_KING.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.GIANT_ELDER.get());
        return list;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // This list replaces the parent's skills rather than adding to them, since super is not
        // called.
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.PAIN_RESISTANCE.get());
        list.add(IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GIANT_KING.get();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GIANT_KING.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GIANT_KING.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance ms, LivingEntity livingEntity) {
        // A single EP requirement read from this race's own config, weighted 100.0F; Map.of makes
        // the returned map unmodifiable.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100.0F);
    }

    /**
     * True only for TensuraRaceTags.DIVINE; null or any other tag gives false, and no parent check
     * is consulted.
     */
    public boolean is(TagKey<ManasRace> tag) {
        return tag != null && tag.equals(TensuraRaceTags.DIVINE);
    }
}
