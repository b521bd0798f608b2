/*
 * Sets up a deferred skill register under "trnightmare" and attaches it in init to the mod event
 * bus, where it adds no spells because no holders are declared here.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class FireMagics {
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

}
