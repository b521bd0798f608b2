/*
 * Defines the end of the knight line, reached only from DEMON_KNIGHT: it lists no next evolutions
 * and all three evolution routes return null. It inherits the parent's intrinsic skills and
 * appends one. Its stats and requirement amounts come from the KnightBlack section of
 * DemonClanConfig. It marks itself divine both through isDivine and by answering the DIVINE race
 * tag.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan.knight;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public class KnightBlackRace extends DemonKnightRace {

    public KnightBlackRace(){
        super();
        // DemonKnightRace's constructor, run by super(), has already applied the default attribute
        // modifiers once before this call.
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Keep this field without an initializer: field initializers run after super(), so one would
     * discard a value cached by any getCfg call made during the superclass constructor.
     */
    private DemonClanConfig.KnightBlack cfg;

    private DemonClanConfig.KnightBlack getCfg(){
        if(cfg==null){
            var full = ConfigRegistry.getConfig(DemonClanConfig.class);
            cfg = full.KnightBlack;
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
    public boolean isSpiritual(){return true;}

    public boolean isDivine(){return true;}
    
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance progression, LivingEntity entity){
        return List.of(NeoNightmareRaces.DEMON_KNIGHT.get());
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance progression, LivingEntity entity) {
        return List.of();
    }
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance progression, LivingEntity entity){
        // Returns null here and in the two routes below, so callers must handle a missing
        // evolution.
        return null;
    }

    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance progression, LivingEntity entity){
        return null;
    }
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance progression, LivingEntity entity){
        return null;
    }
    @Override
    protected Map<EvolutionRequirement,Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        DemonClanConfig.KnightBlack cfg = getCfg();
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.epRequirement), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),cfg.essenceRequirement),50f
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Relies on the parent returning a mutable list. The result is the parent's two skills
        // followed by DIVINE_KI_RELEASE, three in total.
        List<ManasSkill> skills = super.getIntrinsicSkills(manasRaceInstance, livingEntity);
        skills.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
        return skills;
    }


    /**
     * Returns true only for the DIVINE tag. A null tag or any other tag gives false, with no
     * fallback to an inherited check.
     */
    public boolean is(TagKey<ManasRace> raceTag) {
        return raceTag!=null && raceTag.equals(TensuraRaceTags.DIVINE);
    }
}
