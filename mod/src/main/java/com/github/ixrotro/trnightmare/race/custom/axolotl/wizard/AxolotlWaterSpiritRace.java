/*
 * Defines the Water Spirit stage of the axolotl wizard line, which sits between AXOLOTL_WIZARD and
 * AXOLOTL_WATER_DRAGON. Every evolution hook (default, awakening, harvest festival and the
 * next-evolution list) leads to the water dragon, so this stage has a single way forward. Settings
 * come from the WaterSpirit section of AxolotlConfig. That section supplies the intrinsic skill
 * ids, the EP threshold and the number of cod that count toward evolving into this stage.
 */
package com.github.ixrotro.trnightmare.race.custom.axolotl.wizard;

import com.github.ixrotro.trnightmare.config.races.axolotlraces.AxolotlConfig;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlWizard.AxolotlWizardRace;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public class AxolotlWaterSpiritRace extends AxolotlWizardRace{

    public AxolotlWaterSpiritRace() {
        this.applyDefaultAttributeModifiers();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity living) {
        List<ManasRace> prevRaces = new ArrayList<>();
        // Wizard is the single predecessor race.
        prevRaces.add(NeoNightmareRaces.AXOLOTL_WIZARD.get());
        return prevRaces;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity living) {
        // This hook and the awakening and harvest festival hooks all return the water dragon, so
        // the route taken does not change the outcome.
        return NeoNightmareRaces.AXOLOTL_WATER_DRAGON.get();
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity living) {
        return NeoNightmareRaces.AXOLOTL_WATER_DRAGON.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity living) {
        return NeoNightmareRaces.AXOLOTL_WATER_DRAGON.get();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity living) {
        List<ManasRace> nextRaces = new ArrayList<>();
        // A one-entry list that matches the three single-race hooks above.
        nextRaces.add(NeoNightmareRaces.AXOLOTL_WATER_DRAGON.get());
        return nextRaces;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity living) {
        List<ManasSkill> skillList = new ArrayList<>();
        // Each configured id is parsed and kept only when registered, so a mistyped id shrinks the
        // list instead of failing. Unlike the dragon stage, nothing is added beyond the configured
        // skills.
        for (String skillString : this.getConfig().getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(skillString))) {
                skillList.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillString)));
            }
        }
        return skillList;
    }

    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        // The WaterSpirit section feeds the skill list and both the EP and cod requirements below.
        return ConfigRegistry.getConfig(AxolotlConfig.class).WaterSpirit;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // The weights are 34 for EP, 33 for Water Domination and 33 for eating cod, summing to
        // 100. The cod count is read from WaterSpirit.codRequirement, and the ability flag is
        // passed as true.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getConfig().getEpRequirement()), 34f,
                new EvolutionRequirement.AbilityRequirement(ExtraSkills.WATER_DOMINATION.get(), true),33f,
                new EvolutionRequirement.ItemConsumeRequirement(Items.COD, ConfigRegistry.getConfig(AxolotlConfig.class).WaterSpirit.codRequirement),33f
        );
    }
}
