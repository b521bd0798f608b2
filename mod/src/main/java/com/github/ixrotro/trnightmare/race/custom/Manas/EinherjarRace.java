/*
 * Defines the Einherjar race, the step between ParallelExistenceRace and ManasRace. Its attribute
 * values come from the Einherjar section of ManasRaceConfig, loaded lazily and cached in an
 * instance field, and are applied as unscaled additions through ManasLineRaceAttributes. Every
 * forward evolution route leads to MANAS, and wind spirits get a raised chance.
 */
package com.github.ixrotro.trnightmare.race.custom.Manas;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.races.canonraces.ManasRaceConfig;
import com.github.ixrotro.trnightmare.main.races.custom.Manas.ParallelExistenceRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * In this package the simple name ManasRace refers to the subclass, so the library's race type is
 * written out in full throughout.
 */
public class EinherjarRace extends ParallelExistenceRace {

    /**
     * Has no initializer, so a value cached while a superclass constructor calls
     * applyDefaultAttributeModifiers survives; with an explicit = null, Java would reset it once
     * super() returns.
     */
    private ManasRaceConfig.Einherjar cfg;

    /**
     * NightmareDefaultRace's constructor applies the attribute modifiers through the override of
     * the class being built, so ManasRace, which goes through this constructor, gets its own values.
     */
    public EinherjarRace(io.github.manasmods.manascore.race.api.ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public EinherjarRace() {
        super(io.github.manasmods.manascore.race.api.ManasRace.Difficulty.HARD);
        // Applies the Einherjar values a second time; NightmareDefaultRace's constructor already has.
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Loads the whole ManasRaceConfig from ConfigRegistry on first use and keeps only its
     * Einherjar section; later calls return the cached section. Being private, it is not what
     * ManasRace reaches; that subclass overrides getDefaultConfig instead.
     */
    private ManasRaceConfig.Einherjar getCfg() {
        if (this.cfg == null) {
            ManasRaceConfig full = ConfigRegistry.getConfig(ManasRaceConfig.class);
            this.cfg = full.Einherjar;
        }
        return this.cfg;
    }

    /**
     * Config is resolved through the overridable getDefaultConfig, so a subclass that overrides it
     * gets its own values applied here as flat ADD_VALUE modifiers.
     */
    @Override
    public void applyDefaultAttributeModifiers() {
        ManasLineRaceAttributes.applyWithoutScale(this, getDefaultConfig());
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    /**
     * If the registry lookup returned null, List.of would throw NullPointerException rather than
     * build a list holding null.
     */
    @Override
    public List<io.github.manasmods.manascore.race.api.ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return List.of(ManasRaceRegistryCompat.get(NightmareRaces.PARALLEL_EXISTENCE));
    }

    /**
     * Default, awakening and harvest-festival routes all return MANAS, the single entry of
     * getNextEvolutions.
     */
    @Override
    @Nullable
    public io.github.manasmods.manascore.race.api.ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MANAS);
    }

    @Override
    @Nullable
    public io.github.manasmods.manascore.race.api.ManasRace getAwakeningEvolution(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MANAS);
    }

    @Override
    @Nullable
    public io.github.manasmods.manascore.race.api.ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return ManasRaceRegistryCompat.get(NightmareRaces.MANAS);
    }

    @Override
    public List<io.github.manasmods.manascore.race.api.ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return List.of(ManasRaceRegistryCompat.get(NightmareRaces.MANAS));
    }

    /**
     * Copies the parent's list into a new ArrayList so callers, ManasRace included, can add and
     * remove entries even if the parent returns an immutable list.
     */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity entity) {
        return new ArrayList<>(super.getIntrinsicSkills(manasRaceInstance, entity));
    }

    @Override public boolean hasGuaranteeElemental() { return true; }

    /**
     * For WIND, GREATER returns 100 and lower levels double the parent chance, so 12 becomes 24;
     * other elements return the parent chance.
     */
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.WIND)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : (RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2);
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }
}
