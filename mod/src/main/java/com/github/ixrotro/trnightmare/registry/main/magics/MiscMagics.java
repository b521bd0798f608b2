/*
 * Queues the MagicShieldMagic spell in the ManasCore skill registry under "trnightmare". init must
 * run on the mod event bus before registration, or the entry is never added.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.main.magic.misc.MagicShieldMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class MiscMagics {
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    /**
     * The constructor reference delays building the shield spell until the registry asks for it.
     */
    public static final DeferredHolder<ManasSkill, MagicShieldMagic> MAGIC_SHIELD
            = SPELLS.register("magic_shield", MagicShieldMagic::new);

}
