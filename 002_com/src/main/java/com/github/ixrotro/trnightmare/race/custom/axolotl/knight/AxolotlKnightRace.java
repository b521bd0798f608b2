package com.github.ixrotro.trnightmare.race.custom.axolotl.knight;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.AxolotlConfig;
import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import io.github.manasmods.tensura.race.template.DefaultRace;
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

/** Knight line of the axolotl: evolves into the Arch Axolotl Knight or the Steel Spirit Dragon. */
public class AxolotlKnightRace extends DefaultRace {

    public AxolotlKnightRace() {
        super(Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

    /** Resolved on first use; each race class reads only its own section. */
    private SalamanderConfig.AxoConfig cfg;

    private SalamanderConfig.AxoConfig getCfg() {
        if (cfg == null) {
            cfg = ConfigRegistry.getConfig(AxolotlConfig.class).AxolotlKnight;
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
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.WATER_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.WATER_MANIPULATION.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return races(NightmareRaces.ARCH_AXOLOTL_KNIGHT, NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return races(NightmareRaces.AXOLOTL);
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ARCH_AXOLOTL_KNIGHT);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ARCH_AXOLOTL_KNIGHT);
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100.0F);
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
