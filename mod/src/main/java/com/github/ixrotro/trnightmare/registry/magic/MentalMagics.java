/*
 * Registers the single mental taunt spell as a deferred ManasSkill under the trnightmare
 * namespace. init attaches the register to the mod event bus, and this class has no spells
 * accessor.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.mental.MentalTauntMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class MentalMagics {

    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(),
                    "trnightmare");

    /**
     * The registered id is trnightmare:mental_taunt, not taunt.
     */
    public static final DeferredHolder<ManasSkill, MentalTauntMagic> TAUNT =
            SPELLS.register("mental_taunt", MentalTauntMagic::new);

    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
