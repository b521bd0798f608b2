/*
 * Defines the race that follows ARCH_DRAGON and branches on the entity's state.
 * hasVampiricInfliction and hasCurse decide both the single default evolution and the list of
 * evolutions on offer. Its tuning comes from the ElementDragon section of DragonConfig, which
 * getCfg loads lazily. That section backs getDefaultConfig and getEvolutionRequirements, which ask
 * for EP plus consumed elemental essence.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class ElementDragonRace extends DragonRaceBase {
    private DragonConfig.ElementDragon cfg;

    public ElementDragonRace(Difficulty difficulty) { super(difficulty); }
    public ElementDragonRace() { this(Difficulty.HARD); applyDefaultAttributeModifiers(); }

    private DragonConfig.ElementDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // When the registry has no DragonConfig, a fresh default ElementDragon is built and
            // cached here. That default is kept even if the registry fills in later, because cfg
            // is no longer null.
            cfg = full != null ? full.ElementDragon : new DragonConfig.ElementDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        // The checks run in order, so an entity that is both vampirically inflicted and cursed
        // evolves into VAMPIRIC_DRAGON. DRAGON_LORD is the fallback when neither check holds.
        if (hasVampiricInfliction(entity)) return NeoNightmareRaces.VAMPIRIC_DRAGON.get();
        if (hasCurse(entity)) return NeoNightmareRaces.DEATH_DRAGON.get();
        return NeoNightmareRaces.DRAGON_LORD.get();
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return getDefaultEvolution(instance, entity); }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Each branch returns an immutable List.of: an inflicted entity is offered five races, a
        // cursed one two, and any other entity only DRAGON_LORD, matching the default chosen
        // above.
        if (hasVampiricInfliction(entity)) return List.of(NeoNightmareRaces.ARCH_DAEMONIC_DRAGON.get(), NeoNightmareRaces.SAINT_DRAGON.get(), NeoNightmareRaces.SCRAP_DRAGON.get(), NeoNightmareRaces.ENDER_DRAGON_PRINCE.get(), NeoNightmareRaces.VAMPIRIC_DRAGON.get());
        if (hasCurse(entity)) return List.of(NeoNightmareRaces.DEATH_DRAGON.get(), NeoNightmareRaces.DRAGON_LORD.get());
        return List.of(NeoNightmareRaces.DRAGON_LORD.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.ARCH_DRAGON.get()); }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        DragonConfig.ElementDragon cfg = getCfg();
        // EP and elemental essence carry 50 each, 100 in total. The local cfg is the same cached
        // section that getCfg returns.
        return Map.of(
                new EvolutionRequirement.EPRequirement(cfg.getEpRequirement()), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), cfg.essenceRequirement), 50.0F
        );
    }

    /**
     * Returns a new list on each call: DRAGON_EAR, DRAGON_EYE, DRAGON_SKIN and DRAGON_MODE, then
     * this mod's DRAGON_FACTOR_HAKI and SIZE_CONDENSE.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add((ManasSkill) IntrinsicSkills.DRAGON_MODE.get());
        list.add((ManasSkill) com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DRAGON_FACTOR_HAKI.get());
        list.add((ManasSkill) com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
