/*
 * Registers two wind spells in the ManasCore skill registry under the trnightmare namespace. The
 * holders resolve only after init attaches the register to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.wind.SkyDashMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.WindReapingEdgeMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class WindMagics {
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, SkyDashMagic> SKY_DASH = SPELLS.register("sky_dash", SkyDashMagic::new);
    public static final DeferredHolder<ManasSkill, WindReapingEdgeMagic> WIND_REAPING_EDGE = SPELLS.register("wind_reaping_edge", WindReapingEdgeMagic::new);

    public static void init(IEventBus modEventBus) {
        // Must run once during mod construction, since the register cannot be attached to a second
        // bus and entries are only added while the registry event fires.
        SPELLS.register(modEventBus);
    }
}
