/*
 * Defines the vampiric dragon tier by supplying the hooks ThrallDragonRaceBase asks for: a default
 * config object, the DragonConfig section that holds this tier's settings, and the races directly
 * after and before it. The one direct override replaces the previous-evolution list, so this tier
 * can be reached from more than the single race named by getPreviousRace.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class VampiricDragonRace extends ThrallDragonRaceBase {

    public VampiricDragonRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Defaults to INTERMEDIATE. The attribute modifiers are applied only from this constructor.
     */
    public VampiricDragonRace() {
        this(ManasRace.Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Returns a new VampiricDragon default on each call. It is typed as the shared
     * VampiricDragonTier so the base class can handle every vampiric tier the same way.
     */
    @Override
    protected DragonConfig.VampiricDragonTier createCfg() {
        return new DragonConfig.VampiricDragon();
    }

    @Override
    protected DragonConfig.VampiricDragonTier getCfgFrom(DragonConfig full) {
        return full.VampiricDragon;
    }

    @Override
    protected ManasRace getNextRace() {
        return NeoNightmareRaces.VAMPIRIC_DRAGON_LORD.get();
    }

    @Override
    protected ManasRace getPreviousRace() {
        // Only GREATER_THRALL_DRAGON comes back here, so a caller of this hook never sees
        // ARCH_DRAGON or ELEMENT_DRAGON.
        return NeoNightmareRaces.GREATER_THRALL_DRAGON.get();
    }

    /**
     * Replaces the base single-entry list, so getPreviousRace does not decide this list. Three
     * races lead here, GREATER_THRALL_DRAGON among them.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // List.of makes the list immutable, so adding another source race means editing this call.
        return List.of(
                NeoNightmareRaces.GREATER_THRALL_DRAGON.get(),
                NeoNightmareRaces.ARCH_DRAGON.get(),
                NeoNightmareRaces.ELEMENT_DRAGON.get()
        );
    }

}
