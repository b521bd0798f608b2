/*
 * Defines the Ninehead stage of the mystic fox line, which evolves from Greater Mystic Fox and
 * only into Ninetail. Its settings come from the Ninehead section of MysticFoxConfig. getCfg
 * fetches that section lazily, and getDefaultConfig and getEvolutionRequirements then reuse it.
 * Every evolution getter returns a fixed registry entry, and the harvest festival path simply
 * reuses the default path.
 */
package com.github.ixrotro.trnightmare.race.foxrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.MysticFoxConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class NineheadRace extends FoxRaceBase {

    /**
     * Cached config section, null until the first getCfg call fills it.
     */
    private MysticFoxConfig.Ninehead cfg;

    public NineheadRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * The no-argument constructor fixes the difficulty at INTERMEDIATE and applies the default
     * attribute modifiers once the parent constructor has run. The one-argument constructor skips
     * that step.
     */
    public NineheadRace() {
        this(Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Queries the registry only while the cache is null. If no MysticFoxConfig is registered, a
     * newly constructed Ninehead section is cached instead, so a config registered later is not
     * picked up by this instance.
     */
    private MysticFoxConfig.Ninehead getCfg() {
        if (cfg == null) {
            MysticFoxConfig full = ConfigRegistry.getConfig(MysticFoxConfig.class);
            cfg = full != null ? full.Ninehead : new MysticFoxConfig.Ninehead();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.NINETAIL.get();
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return getDefaultEvolution(manasRaceInstance, livingEntity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.NINETAIL.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.GREATER_MYSTIC_FOX.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Returns an immutable one-entry map: an EP requirement built from the configured
        // threshold, paired with 100f.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100f);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Builds a new list of three skills on each call, so a caller may change it without
        // affecting later calls.
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.BEAST_UNIFICATION.get());
        return list;
    }
}
