/*
 * Defines the terminal race of the holy dragon line, reached from HEAVENLY_DRAGON and leading
 * nowhere. Its config comes lazily from the DivineHeavenlyDragon section through getCfg(). That
 * section supplies both the EP threshold and the holy essence count. Its intrinsic set adds
 * resistances and a holy magic on top of the dragon skills it shares with the other divine
 * dragons.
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

/**
 * Final race of the holy line, reached only from HEAVENLY_DRAGON.
 */
public class DivineHeavenlyDragonRace extends DragonRaceBase {
    /**
     * Cached section, null until getCfg() first stores either the registry's section or a fresh
     * default.
     */
    private DragonConfig.DivineHeavenlyDragon cfg;

    public DivineHeavenlyDragonRace(Difficulty difficulty) { super(difficulty); }
    /**
     * Only this constructor applies the default attribute modifiers.
     */
    public DivineHeavenlyDragonRace() { this(Difficulty.HARD); applyDefaultAttributeModifiers(); }

    /**
     * Cached on first use. A null registry result leaves a default section cached permanently.
     */
    private DragonConfig.DivineHeavenlyDragon getCfg() {
        // Once assigned, the same object is returned on every later call without consulting
        // ConfigRegistry.
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = full != null ? full.DivineHeavenlyDragon : new DragonConfig.DivineHeavenlyDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    /**
     * Null here and for harvest festival, with an empty next-evolution list, ends the line;
     * awakening is not overridden in this class.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.HEAVENLY_DRAGON.get()); }

    /**
     * Both entries read the same cached section: an EP threshold and how many HOLY_ESSENCE items
     * get consumed. The two weights sum to 100, the same total the single-entry races put on EP
     * alone.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // EP and holy essence weigh 50 each, as for the heavenly dragon.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.HOLY_ESSENCE.get(), getCfg().getHolyEssenceRequirement()), 50.0F
        );
    }

    /**
     * Eight entries in all: the four Tensura dragon skills, magic and light attack resistance,
     * HOLY_LIGHTNING from the mod's holy magic registry, and SIZE_CONDENSE last.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        list.add(HolyMagics.HOLY_LIGHTNING.get());
        // The full package name avoids a clash with the imported Tensura IntrinsicSkills.
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
