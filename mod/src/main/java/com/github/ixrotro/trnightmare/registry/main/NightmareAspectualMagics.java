/*
 * Registers three magic skills into the ManasCore skill registry under the "trnightmare"
 * namespace. init must be handed the mod event bus before any of the holders can resolve.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.magic.DayNightInversionMagic;
import com.github.ixrotro.trnightmare.main.magic.spatial.SpatialSorterMagic;
import com.github.ixrotro.trnightmare.main.magic.spatial.SpatialVaultMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's aspectual magics as {@link ManasSkill}s through a {@link DeferredRegister}.
 */
public final class NightmareAspectualMagics {

    /**
     * The registry key comes from SkillAPI, so these entries go into ManasCore's skill registry
     * rather than a vanilla one, with ids such as "trnightmare:spatial_vault".
     */
    private static final DeferredRegister<ManasSkill> MAGICS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Each holder is typed to its concrete class, so DAY_NIGHT_INVERSION.get() returns a
     * DayNightInversionMagic without a cast.
     */
    public static final DeferredHolder<ManasSkill, DayNightInversionMagic> DAY_NIGHT_INVERSION =
            MAGICS.register("day_night_inversion", DayNightInversionMagic::new);

    public static final DeferredHolder<ManasSkill, SpatialVaultMagic> SPATIAL_VAULT =
            MAGICS.register("spatial_vault", SpatialVaultMagic::new);

    public static final DeferredHolder<ManasSkill, SpatialSorterMagic> SPATIAL_SORTER =
            MAGICS.register("spatial_sorter", SpatialSorterMagic::new);

    private NightmareAspectualMagics() {}

    /**
     * Attach the DeferredRegister to the mod event bus.
     */
    public static void init(IEventBus modEventBus) {
        MAGICS.register(modEventBus);
    }
}
