/*
 * Defines the Water Spirit Dragon stage of the axolotl wizard line, with every setting taken from
 * the WaterDragon section of AxolotlConfig. It names AXOLOTL_WATER_SPIRIT as its predecessor and
 * overrides each forward link of AxolotlWaterSpiritRace so that no further evolution exists.
 * Intrinsic skills are the configured ids found in the skill registry, with Dragonification always
 * added. The evolution requirements split their weight evenly between EP and a boss requirement.
 */
package com.github.ixrotro.trnightmare.race.custom.axolotl.wizard;

import com.github.ixrotro.trnightmare.config.races.axolotlraces.AxolotlConfig;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class AxolotlWaterSpiritDragonRace extends AxolotlWaterSpiritRace {

    public AxolotlWaterSpiritDragonRace() {
        this.applyDefaultAttributeModifiers();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity living) {
        List<ManasRace> prevRaces = new ArrayList<>();
        // The only predecessor is the Water Spirit stage, matching that stage's own forward links
        // to this race.
        prevRaces.add(NeoNightmareRaces.AXOLOTL_WATER_SPIRIT.get());
        return prevRaces;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity living) {
        // Null here and in the awakening and harvest festival hooks, plus the empty list below,
        // make this the last stage of the line.
        return null;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity living) {
        return null;
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity living) {
        return null;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity living) {
        return List.of();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity living) {
        List<ManasSkill> skillList = new ArrayList<>();
        // Strings are parsed as resource ids and kept only when the registry contains them.
        // Unknown ids drop out quietly, and repeated ids are not merged.
        for (String skillString : this.getConfig().getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(skillString))) {
                skillList.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillString)));
            }
        }
        ManasSkill dragonSkill = IntrinsicSkills.DRAGONIFICATION.get();
        // Appended at the end only if absent, so Dragonification appears exactly once whether or
        // not the config lists it.
        if (!skillList.contains(dragonSkill)) skillList.add(dragonSkill);
        return skillList;
    }

    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        // WaterDragon drives the skill list and both requirements, so editing that config section
        // reshapes this stage.
        return ConfigRegistry.getConfig(AxolotlConfig.class).WaterDragon;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Two weights of 50 sum to 100. The EP threshold is read through getConfig() and the boss
        // requirement directly from the WaterDragon section, so both come from one config entry.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getConfig().getEpRequirement()), 50f,
                new EvolutionRequirement.BossRequirement(ConfigRegistry.getConfig(AxolotlConfig.class).WaterDragon.bossRequirement),50f
        );
    }

    public boolean is(@Nullable TagKey<ManasRace> race) {
        // Returns true for the DIVINE tag alone; null or any other tag yields false.
        if (race != null) return race.equals(TensuraRaceTags.DIVINE); else return false;
    }
}
