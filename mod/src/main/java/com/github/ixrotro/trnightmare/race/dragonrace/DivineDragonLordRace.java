/*
 * Defines a terminal dragon race: DRAGON_LORD is its only predecessor, and it offers no further
 * evolution. Its EP threshold and default config come from the DivineDragonLord section of
 * DragonConfig. getCfg() loads that section lazily, and every config-reading method goes through
 * it, so after the first non-null result the registry is not consulted again.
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
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Final race of the main line, reached from DRAGON_LORD when neither the vampiric effects nor the curse apply.
 */
public class DivineDragonLordRace extends DragonRaceBase {
    /**
     * Null until the first getCfg() call; afterwards it holds the section object found then.
     */
    private DragonConfig.DivineDragonLord cfg;

    /**
     * Passes the chosen difficulty straight to DragonRaceBase.
     */
    public DivineDragonLordRace(Difficulty difficulty) { super(difficulty); }
    /**
     * Only this constructor applies the default attribute modifiers.
     */
    public DivineDragonLordRace() { this(Difficulty.HARD); applyDefaultAttributeModifiers(); }

    /**
     * Cached on first use. A null registry result leaves a default section cached permanently.
     */
    private DragonConfig.DivineDragonLord getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = full != null ? full.DivineDragonLord : new DragonConfig.DivineDragonLord();
        }
        return cfg;
    }

    /**
     * Returns the cached section, so anything reading the default config sees the same object as
     * the EP requirement below.
     */
    @Override
    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    /**
     * Null here and at harvest festival, together with the empty next list, marks the end of the
     * line; getAwakeningEvolution is left to DragonRaceBase.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(NeoNightmareRaces.DRAGON_LORD.get()); }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Weight 100 puts the whole requirement on EP; the threshold comes from the cached
        // section.
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 100.0F);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        // Written fully qualified because the imported Tensura IntrinsicSkills already holds that
        // simple name.
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
