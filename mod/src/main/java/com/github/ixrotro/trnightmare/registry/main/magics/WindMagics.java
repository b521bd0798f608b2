/*
 * Queues the SkyDashMagic spell in the ManasCore skill registry under "trnightmare"; init attaches
 * the register to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.main.magic.wind.SkyDashMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class WindMagics {
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    /**
     * Its full id becomes trnightmare:sky_dash, and the holder yields the SkyDashMagic instance
     * once the registry event has run.
     */
    public static final DeferredHolder<ManasSkill, SkyDashMagic> SKY_DASH
            = SPELLS.register("sky_dash", SkyDashMagic::new);

}
