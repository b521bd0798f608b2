/*
 * Defines the first mystic fox stage at INTERMEDIATE difficulty, with settings from the
 * LesserMysticFox section of MysticFoxConfig, cached on first use. Its default, awakening, harvest
 * festival and next evolution all lead to Greater Mystic Fox. It extends DefaultRace directly, so
 * FoxRaceBase's alignment override does not apply here.
 */
package com.github.ixrotro.trnightmare.race.foxrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.MysticFoxConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class LesserMysticFoxRace extends DefaultRace {

    /**
     * Null until getCfg first runs, then fixed to the section chosen at that time.
     */
    private MysticFoxConfig.LesserMysticFox cfg;
    /**
     * Does not apply the default attribute modifiers; only the no-argument constructor does.
     */
    public LesserMysticFoxRace(Difficulty difficulty) {
        super(difficulty);
    }

    public LesserMysticFoxRace() {
        this(Difficulty.INTERMEDIATE);
        applyDefaultAttributeModifiers();;
    }

    /**
     * A missing MysticFoxConfig leads to a new LesserMysticFox section being cached in place of
     * the registry's.
     */
    private MysticFoxConfig.LesserMysticFox getCfg() {
        if (cfg == null) {
            MysticFoxConfig full = ConfigRegistry.getConfig(MysticFoxConfig.class);
            cfg = full != null ? full.LesserMysticFox : new MysticFoxConfig.LesserMysticFox();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance race, LivingEntity entity) {
        return NeoNightmareRaces.GREATER_MYSTIC_FOX.get();
    }

    /**
     * Delegates to getDefaultEvolution, so this and the next getter both follow any change to the
     * default.
     */
    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance race, LivingEntity entity) {
        return getDefaultEvolution(race, entity);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance race, LivingEntity entity) {
        return getDefaultEvolution(race, entity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance race, LivingEntity entity) {
        return List.of(NeoNightmareRaces.GREATER_MYSTIC_FOX.get());
    }


    /**
     * Lists the same two skills as GreaterMysticFoxRace, in a new mutable list built on each call.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance race, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(CommonSkills.SELF_REGENERATION.get());
        return skills;
    }
}
