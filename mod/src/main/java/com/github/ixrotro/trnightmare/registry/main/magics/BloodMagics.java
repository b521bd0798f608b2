/*
 * Queues one spell, DevourMagic, in the ManasCore skill registry under the "trnightmare"
 * namespace. init hands that queue to the mod event bus, so the entry is created during
 * registration.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.main.magic.blood.DevourMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class BloodMagics {
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    /**
     * Resolves to trnightmare:devour only after registration has run.
     */
    public static final DeferredHolder<ManasSkill, DevourMagic> DEVOUR
            = SPELLS.register("devour", DevourMagic::new);
}
