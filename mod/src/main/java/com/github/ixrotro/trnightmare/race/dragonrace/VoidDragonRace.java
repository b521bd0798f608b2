/*
 * Defines the Void Dragon race: a HARD dragon reached from ENDER_DRAGON_PRINCE whose only
 * evolution is DIVINE_VOID_DRAGON, gated on EP alone. The EP threshold comes from the VoidDragon
 * section of DragonConfig, which getCfg reads on first use and caches. That same cached object is
 * what getDefaultConfig returns. The default, harvest-festival and next-evolution methods all lead
 * to one target.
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

public class VoidDragonRace extends DragonRaceBase {
    /**
     * Stays null until the first getCfg call, so other methods should read it through getCfg and
     * not use the field directly.
     */
    private DragonConfig.VoidDragon cfg;
    /**
     * Lazily resolved and cached per instance. If the registry returns null, a default VoidDragon
     * is used and never re-read.
     */
    private DragonConfig.VoidDragon getCfg() {
        if (this.cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // If the registry config exists but its VoidDragon field is null, cfg stays null and
            // the next call queries the registry again.
            this.cfg = (full != null) ? full.VoidDragon : new DragonConfig.VoidDragon();
        }
        return this.cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Hands out the same cached object that getEvolutionRequirements reads, so the config and
        // the EP gate always agree.
        return this.getCfg();
    }

    public VoidDragonRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * HARD by default. Only this constructor applies the default attribute modifiers.
     */
    public VoidDragonRace() {
        this(ManasRace.Difficulty.HARD);
        this.applyDefaultAttributeModifiers();

    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.DIVINE_VOID_DRAGON.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Delegates instead of naming the race again, so changing getDefaultEvolution also changes
        // this path.
        return getDefaultEvolution(manasRaceInstance, livingEntity);
    }


    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Listed separately from getDefaultEvolution, so the two must be edited together to stay
        // in step.
        return List.of(NeoNightmareRaces.DIVINE_VOID_DRAGON.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(
                NeoNightmareRaces.ENDER_DRAGON_PRINCE.get()
        );
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance prevRace, LivingEntity livingEntity) {
        // EP is the only requirement, so it carries the full 100f weight and no item is needed.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 100f
        );
    }

    /**
     * Returns a new list on each call. SIZE_CONDENSE is fully qualified because the imported
     * IntrinsicSkills is Tensura's.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasSkill> list = new ArrayList<>();
        // Five entries in order: four Tensura dragon skills, then SIZE_CONDENSE. Unlike the Saint
        // and Scrap races, no resistance, breath or magic skill is added.
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
