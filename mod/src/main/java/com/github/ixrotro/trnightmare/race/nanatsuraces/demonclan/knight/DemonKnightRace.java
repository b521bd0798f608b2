/*
 * Defines a demon race one step above HIGH_CLASS_DEMON that leads only to KNIGHT_BLACK, whichever
 * evolution route is taken. Its stats come from the DemonKnight section of DemonClanConfig, which
 * is fetched once and cached. That same section supplies the EP and soul essence amounts in its
 * nightmare evolution requirements. Its intrinsic skill list is built fresh and mutable on each
 * call so that KnightBlackRace can extend it.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan.knight;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanConfig;
import com.github.ixrotro.trnightmare.race.nanatsuraces.demonclan.HighClassDemonRace;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.battlewill.MeleeArts;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

public class DemonKnightRace extends HighClassDemonRace {

    public DemonKnightRace(){
        super();
        this.applyDefaultAttributeModifiers();
    }
    private DemonClanConfig.DemonKnight cfg;

    /**
     * Loads the config section on the first call and reuses it afterwards. Because this getter is
     * private, subclasses keep their own field and getter, and they must override every method
     * that reads config.
     */
    private DemonClanConfig.DemonKnight getCfg(){
        if(cfg==null){
            var full = ConfigRegistry.getConfig(DemonClanConfig.class);
            cfg = full.DemonKnight;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public Alignment getAlignment(){return Alignment.MAJIN;}

    public boolean isSpiritual(){return true;}

    @Override
    public boolean isMajin(){return true;}

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Uses an ArrayList rather than List.of because KnightBlackRace adds to the list returned
        // here, and an immutable list would make that add throw.
        List<ManasSkill> list = new ArrayList<>();
        list.add(MeleeArts.AURA_SWORD.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance progression, LivingEntity entity){
        return List.of(NeoNightmareRaces.HIGH_CLASS_DEMON.get());
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance progression, LivingEntity entity) {
        return List.of(NeoNightmareRaces.KNIGHT_BLACK.get());
    }
    /**
     * The default, awakening and harvest festival routes all return the same race, so the route
     * taken does not change the result.
     */
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance progression, LivingEntity entity){

        return NeoNightmareRaces.KNIGHT_BLACK.get();
    }

    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance progression, LivingEntity entity){

        return NeoNightmareRaces.KNIGHT_BLACK.get();
    }
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance progression, LivingEntity entity){

        return NeoNightmareRaces.KNIGHT_BLACK.get();
    }
    @Override
    protected Map<EvolutionRequirement,Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        DemonClanConfig.DemonKnight cfg = getCfg();
        // Builds two requirements weighted 50 each, 100 in total: an EP threshold and a count of
        // soul essence items to consume, both read from this race's config section. The two keys
        // are of different types, which Map.of needs because it throws on equal keys.
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.epRequirement), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),cfg.essenceRequirement),50f
        );
    }
}
