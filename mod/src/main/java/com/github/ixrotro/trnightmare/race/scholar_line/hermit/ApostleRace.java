/*
 * Defines the Apostle race, which evolves from Sorcerer and inherits Sorcerer's and Hermit's
 * behaviour where it does not override it, including Hermit's holy alignment. Settings come from
 * the Apostle section of VScholarConfig. Every evolution getter yields Disciple: default and
 * harvest festival through the overrides here, awakening through the HermitRace method it
 * inherits. Its evolution requirements split their weight between EP and the IDEAL intrinsic
 * skill.
 */
package com.github.ixrotro.trnightmare.race.scholar_line.hermit;

import com.github.ixrotro.trnightmare.config.races.noncanonraces.VScholarConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class ApostleRace extends SorcererRace {
    public static final VScholarConfig.Apostle CONFIG = ConfigRegistry.getConfig(VScholarConfig.class).Apostle;
    /**
     * Private, like getCfg, so it does not clash with the same-named members of SorcererRace and
     * HermitRace; each class's getDefaultConfig reads its own section.
     */
    private VScholarConfig.Apostle cfg;

    /**
     * Caches the Apostle section on first call; cfg has no initializer, so a value stored during a
     * superclass constructor is not reset afterwards.
     */
    private VScholarConfig.Apostle getCfg() {
        if (cfg == null) {
            VScholarConfig full = ConfigRegistry.getConfig(VScholarConfig.class);
            cfg = full.Apostle;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    public ApostleRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * The chain runs through the one-argument constructors, so the modifiers are applied exactly
     * once, after every superclass constructor has finished.
     */
    public ApostleRace() {
        this(ManasRace.Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }


    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.DISCIPLE.get();
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.DISCIPLE.get();
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.DISCIPLE.get());
        return list;
    }

    /**
     * Two entries weighted 50 each, totalling 100 like the single EP entry in the other races of
     * this line: the EP threshold from config, and an ability requirement on IDEAL with true as
     * its flag.
     */
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of((EvolutionRequirement) new EvolutionRequirement.EPRequirement(this.getCfg().epRequirement), 50.0F,
                (EvolutionRequirement)new EvolutionRequirement.AbilityRequirement(IntrinsicSkills.IDEAL.get(), true), 50.0F
        );
    }

    /**
     * Sorcerer is the only race listed as leading here.
     */
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.SORCERER.get());
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();

        // Reads this class's static CONFIG, which hides SorcererRace.CONFIG, rather than the
        // lazily cached cfg; unknown skill ids are skipped.
        for (String key : CONFIG.getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(key))) skills.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(key)));
        }

        return skills;
    }
}
