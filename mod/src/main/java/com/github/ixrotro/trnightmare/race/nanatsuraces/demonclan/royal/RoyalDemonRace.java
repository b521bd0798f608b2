/*
 * Defines a majin race that follows HIGH_CLASS_DEMON and leads to DEMON_PRINCE by every evolution
 * route. Its stats, and the EP and soul essence amounts in its nightmare evolution requirements,
 * come from the RoyalDemon section of DemonClanConfig, which getCfg fetches and caches.
 * DemonPrinceRace extends it but overrides the skills, evolutions, requirements and config, so
 * changes here do not reach the prince's versions of these.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan.royal;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan.HighClassDemonRace;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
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

public class RoyalDemonRace extends HighClassDemonRace {

    public RoyalDemonRace(){
        super();
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Holds the cached config section; it stays null until getCfg first runs.
     */
    private DemonClanConfig.RoyalDemon cfg;

    /**
     * Fills cfg lazily. Once cfg holds a non-null section, later calls return it and skip the
     * ConfigRegistry lookup.
     */
    private DemonClanConfig.RoyalDemon getCfg(){
        if(cfg==null){
            var full = ConfigRegistry.getConfig(DemonClanConfig.class);
            cfg = full.RoyalDemon;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public Alignment getAlignment(){return Alignment.MAJIN;}

    @Override
    public boolean isMajin(){return true;}

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity){
        // Creates a new ArrayList on each call, so a caller that adds to the result changes
        // neither this race nor later calls. It holds eight skills: six resistances or
        // nullifications, Majesty, and the trnightmare Assault Mode.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        skills.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        skills.add(ResistanceSkills.ELECTRICITY_RESISTANCE.get());
        skills.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        skills.add(ExtraSkills.MAJESTY.get());
        skills.add(IntrinsicSkills.ASSAULT_MODE.get());
        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance progression, LivingEntity entity) {
        return List.of(NeoNightmareRaces.DEMON_PRINCE.get());
    }
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance progression, LivingEntity entity){
        // DemonKnightRace has the same predecessor, so both branches start from HIGH_CLASS_DEMON.
        return List.of(NeoNightmareRaces.HIGH_CLASS_DEMON.get());
    }

    /**
     * The default, awakening and harvest festival routes all point to DEMON_PRINCE, the only entry
     * in getNextEvolutions.
     */
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance progression, LivingEntity entity){
        return NeoNightmareRaces.DEMON_PRINCE.get();
    }

    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance progression, LivingEntity entity){
        return NeoNightmareRaces.DEMON_PRINCE.get();
    }
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance progression, LivingEntity entity){
        return NeoNightmareRaces.DEMON_PRINCE.get();
    }
    @Override
    protected Map<EvolutionRequirement,Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        DemonClanConfig.RoyalDemon cfg = getCfg();
        // Uses weights of 50 and 50 for an EP threshold and a soul essence item count, both read
        // from the RoyalDemon config section. The two keys differ, as Map.of requires.
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.epRequirement), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),cfg.essenceRequirement),50f
        );
    }
}
