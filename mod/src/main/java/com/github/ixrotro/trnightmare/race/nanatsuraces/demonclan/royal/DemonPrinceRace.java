/*
 * Defines the divine, majin top race of the royal demon branch; it extends RoyalDemonRace but
 * replaces its skill list instead of adding to it. Its stats and the EP and soul essence amounts
 * for its nightmare evolution requirements come from the DemonPrince section of DemonClanConfig,
 * which is loaded on first use and cached in a field. It answers only the DIVINE race tag and
 * reports isDivine as true.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan.royal;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Last stage of the royal line, reached from ROYAL_DEMON. getNextEvolutions is empty, and the
 * default, awakening and harvest festival routes return null.
 */
public class DemonPrinceRace extends RoyalDemonRace {

    public DemonPrinceRace(){
        super();
        this.applyDefaultAttributeModifiers();
    }

    /**
     * This field is separate from RoyalDemonRace's private field of the same name. Keep it without
     * an initializer, since an initializer would run after super() and drop a value cached during
     * the superclass constructor.
     */
    private DemonClanConfig.DemonPrince cfg;

    /**
     * The first call fetches DemonClanConfig from ConfigRegistry and keeps its DemonPrince
     * section; later calls return the stored section without another lookup.
     */
    private DemonClanConfig.DemonPrince getCfg(){
        if(cfg==null){
            var full = ConfigRegistry.getConfig(DemonClanConfig.class);
            cfg = full.DemonPrince;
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

    public boolean isDivine(){return true;}

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity){
        // Builds the list from scratch without calling super, so none of RoyalDemonRace's eight
        // skills carry over. It holds six: four nullifications, a magic darkness transformation,
        // and dark magic release from the trnightmare IntrinsicSkills registry.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        skills.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());
        skills.add(IntrinsicSkills.DARK_MAGIC_RELEASE.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance progression, LivingEntity entity){
        return List.of(NeoNightmareRaces.ROYAL_DEMON.get());
    }

    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance progression, LivingEntity entity){
        // Returns null, like the awakening and harvest festival routes, so callers need a null
        // check.
        return null;
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance progression, LivingEntity entity){
        return null;
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance progression, LivingEntity entity){
        return null;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance progression, LivingEntity entity) {
        return List.of();
    }

    @Override
    protected Map<EvolutionRequirement,Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        DemonClanConfig.DemonPrince cfg = getCfg();
        // Each of the two requirements has weight 50: the configured EP threshold, and the
        // configured number of soul essence items to consume.
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.epRequirement), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),cfg.essenceRequirement),50f
        );
    }

    /**
     * Matches only TensuraRaceTags.DIVINE. A null tag short-circuits to false before equals is
     * reached.
     */
    public boolean is(TagKey<ManasRace> raceTag) {
        return raceTag!=null && raceTag.equals(TensuraRaceTags.DIVINE);
    }
}
