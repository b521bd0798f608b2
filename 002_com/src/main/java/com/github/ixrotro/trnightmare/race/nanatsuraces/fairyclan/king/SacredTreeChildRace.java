package com.github.ixrotro.trnightmare.race.nanatsuraces.fairyclan.king;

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

/** Child of the sacred tree, the stage before the True Fairy King. */
public class SacredTreeChildRace extends FairyPrinceRace {

    public SacredTreeChildRace() {
        this.applyDefaultAttributeModifiers();
    }

    /** Resolved on first use; each race class reads only its own section. */
    private FairyClanConfig.SacredTreeChild cfg;

    private FairyClanConfig.SacredTreeChild getCfg() {
        if (cfg == null) {
            cfg = ConfigRegistry.getConfig(FairyClanConfig.class).SacredTreeChild;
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
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        list.add(IntrinsicSkills.CHARM.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return races(NightmareRaces.TRUE_FAIRY_KING);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return races(NightmareRaces.FAIRY_PRINCE);
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TRUE_FAIRY_KING);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TRUE_FAIRY_KING);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TRUE_FAIRY_KING);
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
