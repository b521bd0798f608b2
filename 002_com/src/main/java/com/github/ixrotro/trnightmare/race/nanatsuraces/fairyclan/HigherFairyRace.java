package com.github.ixrotro.trnightmare.race.nanatsuraces.fairyclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.races.nanatsuraces.FairyClanConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Middle fairy tier. Default and harvest festival evolutions lead to Fairy Druid, awakening to Fairy Prince. */
public class HigherFairyRace extends LesserFairyRace {

    public HigherFairyRace() {
        this.applyDefaultAttributeModifiers();
    }

    /** Resolved on first use; each race class reads only its own section. */
    private FairyClanConfig.HigherFairy cfg;

    private FairyClanConfig.HigherFairy getCfg() {
        if (cfg == null) {
            cfg = ConfigRegistry.getConfig(FairyClanConfig.class).HigherFairy;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.POISON_RESISTANCE.get());
        list.add(ResistanceSkills.PARALYSIS_RESISTANCE.get());
        list.add(ExtraSkills.WIND_DOMINATION.get());
        list.add(ExtraSkills.MAGIC_WIND_TRANSFORM.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return races(NightmareRaces.DARK_FAIRY, NightmareRaces.FAIRY_PRINCE, NightmareRaces.FAIRY_DRUID);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return races(NightmareRaces.LESSER_FAIRY);
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DARK_FAIRY);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FAIRY_PRINCE);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DARK_FAIRY);
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.LIFE_ESSENCE.get(), getCfg().essenceRequirementLife), 50.0F);
    }

    /** Registered races for the given ids, skipping ids that are not registered. */
    protected static List<ManasRace> races(net.minecraft.resources.ResourceLocation... ids) {
        List<ManasRace> list = new ArrayList<>();
        for (net.minecraft.resources.ResourceLocation id : ids) {
            ManasRace race = ManasRaceRegistryCompat.get(id);
            if (race != null) list.add(race);
        }
        return list;
    }
}
