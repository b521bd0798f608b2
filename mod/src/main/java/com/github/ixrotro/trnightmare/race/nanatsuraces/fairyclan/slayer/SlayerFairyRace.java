/*
 * Defines the race that follows DarkFairyRace and leads to the Lost Fairy race. It replaces the
 * parent's skills, evolution links, config section and requirements with its own, and inherits
 * everything else from DarkFairyRace, including the MAJIN alignment. Values come from the
 * SlayerFairy section of FairyClanConfig, cached by a private getCfg separate from the parent's.
 * That section serves both as the default config and as the source of its EP, life essence and
 * daemon essence thresholds.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.fairyclan.slayer;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.FairyClanConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SlayerFairyRace extends DarkFairyRace {

    /**
     * The DarkFairyRace constructor has already run, with its own applyDefaultAttributeModifiers
     * call, before this line executes.
     */
    public SlayerFairyRace() {
        this.applyDefaultAttributeModifiers();
    }

    /**
     * This private cache is separate from DarkFairyRace's cfg field and holds the SlayerFairy
     * section; each of the two is filled on its own.
     */
    private FairyClanConfig.SlayerFairy cfg;
    private FairyClanConfig.SlayerFairy getCfg() {
        if (cfg == null) {
            FairyClanConfig full = ConfigRegistry.getConfig(FairyClanConfig.class);
            cfg = full.SlayerFairy;
        }
        return cfg;
    }
    /**
     * Overrides the parent so the framework sees SlayerFairy values; without it, the inherited
     * method would return the DarkFairy section.
     */
    @Override
    public io.github.manasmods.tensura.config.race.RaceConfig.Default getDefaultConfig(){
        return getCfg();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // Replaces the parent's list instead of extending it: none of DarkFairyRace's intrinsic
        // skills are added here, and the darkness and abnormal-condition entries appear at their
        // nullification tier instead.
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        // Lost Fairy is the only next evolution; the default, awakening and harvest-festival
        // getters below all return it too.
        list.add(NeoNightmareRaces.LOST_FAIRY.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        // Dark Fairy is the sole predecessor, the class this one extends.
        list.add(NeoNightmareRaces.DARK_FAIRY.get());
        return list;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return NeoNightmareRaces.LOST_FAIRY.get();
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return NeoNightmareRaces.LOST_FAIRY.get();
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return NeoNightmareRaces.LOST_FAIRY.get();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Same 34/33/33 split as the parent, totaling 100. The EP threshold and both essence
        // counts are read from the SlayerFairy section, so they can be tuned apart from Dark
        // Fairy's.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 34.0F,

                new EvolutionRequirement.ItemConsumeRequirement(
                        NightmareMobDrops.LIFE_ESSENCE.get(),
                        getCfg().essenceRequirementLife), 33.0F,

                new EvolutionRequirement.ItemConsumeRequirement(
                        TensuraMobDropItems.DAEMON_ESSENCE.get(),
                        getCfg().essenceRequirementDaemon), 33.0F
        );
    }
}
