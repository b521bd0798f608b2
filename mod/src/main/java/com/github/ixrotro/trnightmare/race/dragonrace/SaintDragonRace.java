/*
 * Defines a hard-difficulty dragon race between MEDIUM_HOLY_DRAGON and HEAVENLY_DRAGON in the
 * evolution chain. Its settings come from the SaintDragon section of DragonConfig. getCfg loads
 * that section once on first use, and getDefaultConfig and getEvolutionRequirements both read it.
 * Evolving out of it needs EP plus consumed holy essence. It grants the dragon senses, magic and
 * light resistances, holy lightning and size condensing.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.magic.HolyMagics;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

public class SaintDragonRace extends DragonRaceBase {
    /**
     * Cached config section. It stays null until getCfg first runs and then keeps the same object
     * for later calls.
     */
    private DragonConfig.SaintDragon cfg;
    private DragonConfig.SaintDragon getCfg() {
        // When DragonConfig is not registered, a default-constructed SaintDragon section is cached
        // instead, so a missing config does not leave the field null.
        if (this.cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            this.cfg = (full != null) ? full.SaintDragon : new DragonConfig.SaintDragon();
        }
        return this.cfg;
    }
    public SaintDragonRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    /**
     * Only the no-argument constructor applies the default attribute modifiers, after the
     * difficulty has been set through the delegated constructor.
     */
    public SaintDragonRace() {
        this(ManasRace.Difficulty.HARD);
        this.applyDefaultAttributeModifiers();

    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.HEAVENLY_DRAGON.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // The harvest festival path leads to the same race as the default evolution.
        return getDefaultEvolution(manasRaceInstance, livingEntity);
    }


    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.HEAVENLY_DRAGON.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(
                NeoNightmareRaces.MEDIUM_HOLY_DRAGON.get()
        );
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance prevRace, LivingEntity livingEntity) {
        // There are two requirements weighted 50 each, totalling 100. The EP threshold and the
        // holy essence count come from the config, not from constants here.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.HOLY_ESSENCE.get(), this.getCfg().getHolyEssenceRequirement()), 50f

        );
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // A new mutable list is built on each call, so a caller can change it without affecting
        // later calls.
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        list.add(HolyMagics.HOLY_LIGHTNING.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
