/*
 * Defines the medium holy dragon race: its cached config section, the single path from lesser holy
 * dragon to saint dragon, and the skills it grants. Evolving needs both EP and holy essence, with
 * both amounts read from config. getDefaultConfig and getEvolutionRequirements share the section
 * that getCfg caches. The harvest-festival evolution reuses getDefaultEvolution, while
 * getNextEvolutions names the same race directly.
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

import org.jetbrains.annotations.Nullable;

public class MediumHolyDragonRace extends DragonRaceBase {
    /**
     * Cached MediumHolyDragon section, null until getCfg is first called.
     */
    private DragonConfig.MediumHolyDragon cfg;

    public MediumHolyDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Delegates with EASY and then applies the default attribute modifiers, which the Difficulty
     * constructor does not do.
     */
    public MediumHolyDragonRace() {
        this(Difficulty.EASY);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Resolves the section once and caches it; with no registered DragonConfig, a newly built
     * default section is used and kept for later calls.
     */
    private DragonConfig.MediumHolyDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = (full != null) ? full.MediumHolyDragon : new DragonConfig.MediumHolyDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return getCfg();
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Fixed target: every medium holy dragon evolves into a saint dragon.
        return NeoNightmareRaces.SAINT_DRAGON.get();
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity livingEntity) {
        return this.getDefaultEvolution(previous, livingEntity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Lists the same race as getDefaultEvolution, but by its own lookup, so both places must
        // change together.
        return List.of(NeoNightmareRaces.SAINT_DRAGON.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.LESSER_HOLY_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Two requirements share the weight equally, 50 each for a total of 100. They are of
        // different types, so Map.of sees distinct keys and does not throw for duplicates.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 50F,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.HOLY_ESSENCE.get(), this.getCfg().getHolyEssenceRequirement()), 50F
        );
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance previous, LivingEntity livingEntity) {
        // Built anew on each call. The holy branch adds dragon mode, magic and light attack
        // resistance, and the holy lightning magic to the three base dragon skills.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());
        skills.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        skills.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        skills.add(HolyMagics.HOLY_LIGHTNING.get());
        // Fully qualified because the mod's IntrinsicSkills registry shares its simple name with
        // the imported Tensura class.
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return skills;
    }
}
