package com.github.ixrotro.trnightmare.race.nanatsuraces.giantclan;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.GiantClanConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Giant branch reached from LESSER_GIANT. GIANT_ELDER is the default evolution; MUTANT_GIANT is
 * reachable only as a listed next evolution. Both extend this class.
 */
public class GiantWarriorRace extends LesserGiantRace {

    public GiantWarriorRace() {
        applyDefaultAttributeModifiers();
    }

    private GiantClanConfig.GiantWarrior cfg;
    /** Loads the GiantWarrior section once; private, so subclasses keep their own sections. */
    private GiantClanConfig.GiantWarrior getCfg(){
        if(cfg==null){
            var c = ConfigRegistry.getConfig(GiantClanConfig.class);
            cfg=c.GiantWarrior;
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
        list.add(NeoNightmareRaces.GIANT_ELDER.get());
        list.add(NeoNightmareRaces.MUTANT_GIANT.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.LESSER_GIANT.get());
        return list;
    }

    /** Rebuilt list: the lesser giant's own intrinsics are not carried over. */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.EARTH_MANIPULATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        return list;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GIANT_ELDER.get();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GIANT_ELDER.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.GIANT_ELDER.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance ms, LivingEntity livingEntity) {
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100.0F);
    }
}
