/*
 * Defines the Ninetail stage of the mystic fox line, reached from Ninehead and evolving only into
 * Soul Beast. It reads its settings from the Ninetail section of MysticFoxConfig through a lazily
 * cached getCfg, which feeds both getDefaultConfig and the EP evolution requirement. The evolution
 * getters return fixed registry entries, and the harvest festival evolution delegates to the
 * default one.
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

public class NinetailRace extends FoxRaceBase {

    /**
     * Holds the config section after the first getCfg call; stays null before that.
     */
    private MysticFoxConfig.Ninetail cfg;

    public NinetailRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Defaults the difficulty to HARD and then applies the default attribute modifiers. Code that
     * uses the other constructor does not get those modifiers from it.
     */
    public NinetailRace() {
        this(Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Looks up MysticFoxConfig only until a section is cached. A missing registry entry yields a
     * new Ninetail section with its built-in values, and that object is kept for all later calls.
     */
    private MysticFoxConfig.Ninetail getCfg() {
        if (cfg == null) {
            MysticFoxConfig full = ConfigRegistry.getConfig(MysticFoxConfig.class);
            cfg = full != null ? full.Ninetail : new MysticFoxConfig.Ninetail();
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
        return NeoNightmareRaces.SOUL_BEAST.get();
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return getDefaultEvolution(manasRaceInstance, livingEntity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.SOUL_BEAST.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.NINEHEAD.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // A single EP requirement, taken from the cached config, mapped to 100f in an immutable
        // map.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100f);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Returns a new mutable list each time, holding resistance, regeneration and
        // BEAST_DOMINATION from the mod's own IntrinsicSkills registry.
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.BEAST_DOMINATION.get());
        return list;
    }
}
