/*
 * Defines the race that follows LESSER_DRAGON and leads only to MEDIUM_DAEMONIC_DRAGON. getCfg
 * loads the LesserDaemonicDragon section of DragonConfig once. That section supplies
 * getDefaultConfig, the EP threshold and the amount of daemon essence to be consumed. Its
 * intrinsic skills leave out DRAGON_MODE and add DRAGON_POSSESSION.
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
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class LesserDaemonicDragonRace extends DragonRaceBase {
    /**
     * Null until getCfg first runs.
     */
    private DragonConfig.LesserDaemonicDragon cfg;

    public LesserDaemonicDragonRace(Difficulty difficulty) { super(difficulty); }
    /**
     * Uses INTERMEDIATE difficulty and applies default attribute modifiers, a step the Difficulty
     * constructor skips.
     */
    public LesserDaemonicDragonRace() { this(Difficulty.INTERMEDIATE); applyDefaultAttributeModifiers(); }

    private DragonConfig.LesserDaemonicDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // A null registry result yields a new default LesserDaemonicDragon. It is cached, so
            // later lookups reuse it instead of asking the registry again.
            cfg = full != null ? full.LesserDaemonicDragon : new DragonConfig.LesserDaemonicDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return NeoNightmareRaces.MEDIUM_DAEMONIC_DRAGON.get(); }

    /**
     * Same target as getDefaultEvolution: MEDIUM_DAEMONIC_DRAGON.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return getDefaultEvolution(instance, entity); }

    /**
     * Offers just one choice, so the listed and default evolutions agree.
     */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.MEDIUM_DAEMONIC_DRAGON.get()); }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.LESSER_DRAGON.get()); }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // EP and daemon essence carry 50 each of the total weight of 100.
        // getDaemonEssenceRequirement gives the item count for the consume requirement.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), getCfg().getDaemonEssenceRequirement()), 50.0F
        );
    }

    /**
     * Returns six skills in a new list: DRAGON_EAR, DRAGON_EYE, DRAGON_SKIN and MAGIC_RESISTANCE,
     * then this mod's SIZE_CONDENSE and DRAGON_POSSESSION.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add((ManasSkill) ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add((ManasSkill) com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        list.add((ManasSkill) com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DRAGON_POSSESSION.get());
        return list;
    }
}
