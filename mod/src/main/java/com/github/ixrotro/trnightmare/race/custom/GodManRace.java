package com.github.ixrotro.trnightmare.race.custom;

import com.github.ixrotro.trnightmare.config.races.canonraces.GodManRaceConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/**
 * God Man: the body recreated by Akashic Records' "Godly Body". It is reached only through
 * {@code AkashicRecordsHelper.evolveGodMan}, never through the normal evolution menu, and is a
 * final stage.
 */
public class GodManRace extends DefaultRace {

    public GodManRace() {
        super(Difficulty.HARD);
        this.applyDefaultAttributeModifiers();
    }

    private GodManRaceConfig.GodMan cfg;

    private GodManRaceConfig.GodMan getCfg() {
        if (cfg == null) cfg = ConfigRegistry.getConfig(GodManRaceConfig.class).GodMan;
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return new ArrayList<>();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Not reachable by the evolution menu: the requirement can never be met by EP alone.
        return Map.of(new EvolutionRequirement.EPRequirement(Double.MAX_VALUE), 100.0F);
    }

    /** True when the entity's current race is God Man. */
    public static boolean isGodMan(LivingEntity entity) {
        if (entity == null) return false;
        return RaceAPI.getRaceFrom(entity).getRace().map(r -> r.getRace() instanceof GodManRace).orElse(false);
    }

    /**
     * Fills the new body after the evolution: magicule and aura are raised to at least the
     * configured minimum and topped up to the (new) maximum.
     */
    public static void applyGodManExistence(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return;
        GodManRaceConfig.GodMan c = ConfigRegistry.getConfig(GodManRaceConfig.class).GodMan;
        existence.setMagicule(Math.max(c.minMagicule, EnergyHelper.getMaxMagicule(entity)));
        existence.setAura(Math.max(c.minAura, EnergyHelper.getMaxAura(entity)));
    }
}
