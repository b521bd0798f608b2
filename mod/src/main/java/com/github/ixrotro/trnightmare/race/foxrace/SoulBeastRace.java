/*
 * Defines the Soul Beast stage of the mystic fox line, which follows Ninetail and leads only to
 * Divine Fox. Configuration comes from the SoulBeast section of MysticFoxConfig, resolved once by
 * getCfg and shared by getDefaultConfig and getEvolutionRequirements. The evolution getters return
 * fixed registry entries, and the harvest festival choice is the same as the default evolution.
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

public class SoulBeastRace extends FoxRaceBase {

    /**
     * Lazily filled config section, null until getCfg first runs.
     */
    private MysticFoxConfig.SoulBeast cfg;

    public SoulBeastRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Uses HARD difficulty and applies the default attribute modifiers after construction, which
     * the difficulty-taking constructor does not do on its own.
     */
    public SoulBeastRace() {
        this(Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * On the first call, takes the SoulBeast section from the registry, or a new default SoulBeast
     * section if the registry returns null. Every later call returns that same cached object.
     */
    private MysticFoxConfig.SoulBeast getCfg() {
        if (cfg == null) {
            MysticFoxConfig full = ConfigRegistry.getConfig(MysticFoxConfig.class);
            cfg = full != null ? full.SoulBeast : new MysticFoxConfig.SoulBeast();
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
        return NeoNightmareRaces.DIVINE_FOX.get();
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return getDefaultEvolution(manasRaceInstance, livingEntity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.DIVINE_FOX.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.NINETAIL.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Wraps the configured EP threshold in a single requirement paired with 100f; the map is
        // immutable.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100f);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // A fresh list on every call with three skills; this stage reuses BEAST_UNIFICATION rather
        // than Ninetail's BEAST_DOMINATION.
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.BEAST_UNIFICATION.get());
        return list;
    }
}
