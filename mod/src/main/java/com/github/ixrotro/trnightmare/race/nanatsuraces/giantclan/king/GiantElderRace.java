/*
 * Defines the giant elder race by extending GiantWarrior and replacing its evolution links, skills
 * and config. It can be reached from either the giant dancer or the giant warrior and leads to
 * Fang of Earth. Its GiantElder config section is looked up on first use and cached in a private
 * field, and the EP threshold for evolving is read from that section. Awakening, default and
 * harvest festival evolution all resolve to Fang of Earth, which is also the only next evolution
 * listed.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.giantclan.king;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GiantClanConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.GiantWarrior;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class GiantElderRace extends GiantWarrior {


    /**
     * The implicit super() runs GiantWarrior's constructor before this call.
     */
    public GiantElderRace() {
        applyDefaultAttributeModifiers();
    }

    /**
     * Private to this class, so a subclass such as FangOfEarthRace keeps its own cache and never
     * reads this one.
     */
    private GiantClanConfig.GiantElder cfg;
    private GiantClanConfig.GiantElder getCfg(){
        if(cfg==null){
            var c = ConfigRegistry.getConfig(GiantClanConfig.class);
            cfg=c.GiantElder;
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
        list.add(NeoNightmareRaces.FANG_OF_EARTH.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.GIANT_DANCER.get());
        list.add(NeoNightmareRaces.GIANT_WARRIOR.get());
        return list;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Two registries share the name IntrinsicSkills: the imported Tensura one supplies
        // BODY_ARMOR, while SIZE_CONDENSE needs the fully qualified mod registry.
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.POISON_RESISTANCE.get());
        list.add(ExtraSkills.EARTH_DOMINATION.get());
        list.add(IntrinsicSkills.BODY_ARMOR.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.FANG_OF_EARTH.get();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.FANG_OF_EARTH.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.FANG_OF_EARTH.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance ms, LivingEntity livingEntity) {
        // Pairs the config's epRequirement with weight 100.0F as the only entry, in a map from
        // Map.of that callers cannot modify.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100.0F);
    }

}
