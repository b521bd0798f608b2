/*
 * Defines a race reached from MEDIUM_ENDER_DRAGON whose only onward path is VOID_DRAGON, whatever
 * the entity's state. getCfg lazily loads the EnderDragonPrince section of DragonConfig, which
 * backs both getDefaultConfig and the single EP requirement in getEvolutionRequirements. The
 * no-argument constructor fixes difficulty at HARD and applies default attribute modifiers.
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
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class EnderDragonPrinceRace extends DragonRaceBase {
    /**
     * Cache that getCfg fills on first use and never clears.
     */
    private DragonConfig.EnderDragonPrince cfg;

    public EnderDragonPrinceRace(Difficulty difficulty) { super(difficulty); }
    /**
     * Only this constructor calls applyDefaultAttributeModifiers; the Difficulty constructor does
     * not call it.
     */
    public EnderDragonPrinceRace() { this(Difficulty.HARD); applyDefaultAttributeModifiers(); }

    private DragonConfig.EnderDragonPrince getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // A missing DragonConfig yields a default EnderDragonPrince section, which stays
            // cached from then on.
            cfg = full != null ? full.EnderDragonPrince : new DragonConfig.EnderDragonPrince();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return NeoNightmareRaces.VOID_DRAGON.get(); }

    /**
     * The Harvest Festival evolution equals the default, VOID_DRAGON.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return getDefaultEvolution(instance, entity); }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.VOID_DRAGON.get()); }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.MEDIUM_ENDER_DRAGON.get()); }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP requirement alone carries the full weight of 100, and no item has to be consumed.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100.0F);
    }

    /**
     * Returns a fresh list on each call: the four shared dragon skills, ULTRASPEED_REGENERATION
     * from the extra skills, and this mod's SIZE_CONDENSE.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add((ManasSkill) IntrinsicSkills.DRAGON_MODE.get());
        list.add((ManasSkill) ExtraSkills.ULTRASPEED_REGENERATION.get());
        list.add((ManasSkill) com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
