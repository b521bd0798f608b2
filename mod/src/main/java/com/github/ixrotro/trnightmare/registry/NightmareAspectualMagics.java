/*
 * Registers three magic skills through one DeferredRegister, using the skill registry key from
 * SkillAPI and the "trnightmare" namespace; init(bus) attaches that register to the event bus.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.magic.DayNightInversionMagic;
import com.github.ixrotro.trnightmare.ability.magic.spatial.SpatialSorterMagic;
import com.github.ixrotro.trnightmare.ability.magic.spatial.SpatialVaultMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NightmareAspectualMagics {
    /**
     * Must be declared before the holders, because static fields initialize in textual order and
     * MAGICS would otherwise still be null when register is called on it.
     */
    private static final DeferredRegister<ManasSkill> MAGICS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, DayNightInversionMagic> DAY_NIGHT_INVERSION =
            MAGICS.register("day_night_inversion", DayNightInversionMagic::new);

    public static final DeferredHolder<ManasSkill, SpatialVaultMagic> SPATIAL_VAULT =
            MAGICS.register("spatial_vault", SpatialVaultMagic::new);

    public static final DeferredHolder<ManasSkill, SpatialSorterMagic> SPATIAL_SORTER =
            MAGICS.register("spatial_sorter", SpatialSorterMagic::new);

    private NightmareAspectualMagics(){}

    public static void init(IEventBus bus) {
        // Must run before registration fires; until then the holders above are unbound and cannot
        // be resolved.
        MAGICS.register(bus);
    }
}
