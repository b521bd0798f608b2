package com.github.ixrotro.trnightmare.race.custom.Manas;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.races.canonraces.ManasRaceConfig;
import com.github.ixrotro.trnightmare.race.custom.BodyDoubleRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Follows BodyDoubleRace and leads to EinherjarRace. Like BodyDoubleRace, only the no-argument
 * constructor applies the default attribute modifiers.
 */
public class ParallelExistenceRace extends BodyDoubleRace {
    private ManasRaceConfig.ParallelExistence cfg;

    /** Used by EinherjarRace, which applies its own values. */
    public ParallelExistenceRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public ParallelExistenceRace() {
        super(ManasRace.Difficulty.HARD);
        applyDefaultAttributeModifiers();
    }

    private ManasRaceConfig.ParallelExistence getCfg() {
        if (cfg == null) {
            cfg = ConfigRegistry.getConfig(ManasRaceConfig.class).ParallelExistence;
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    /** A fresh list of four skills on each call; none are inherited from BodyDoubleRace. */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add(ExtraSkills.ULTRA_INSTINCT.get());
        skills.add(UniqueSkills.GREAT_SAGE.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(ManasRaceRegistryCompat.get(NightmareRaces.BODY_DOUBLE));
    }

    /** EINHERJAR is the single successor, and all three evolution getters return it as well. */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of(ManasRaceRegistryCompat.get(NightmareRaces.EINHERJAR));
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EINHERJAR);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EINHERJAR);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.EINHERJAR);
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 100.0F);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /** Greater-level Water is fixed at 100; lower Water levels get twice the default parent chance. */
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.WATER)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }
}
