/*
 * Queues one mental spell, MentalTauntMagic, in the ManasCore skill registry under "trnightmare",
 * and init hooks that register onto the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.main.magic.mental.MentalTauntMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class MentalMagics {
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    /**
     * TAUNT resolves to the id trnightmare:mental_taunt only after the skill registry event has
     * fired.
     */
    public static final DeferredHolder<ManasSkill, MentalTauntMagic> TAUNT
            = SPELLS.register("mental_taunt", MentalTauntMagic::new);


}
