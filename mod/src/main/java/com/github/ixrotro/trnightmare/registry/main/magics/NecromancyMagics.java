/*
 * Registers ZombieBreathMagic as a ManasCore skill under "trnightmare" through a deferred register
 * that init attaches to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.ability.magic.necromancy.ZombieBreathMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NecromancyMagics {
    /**
     * Built from SkillAPI's registry key, so entries land in the skill registry rather than a
     * vanilla one.
     */
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    public static final DeferredHolder<ManasSkill, ZombieBreathMagic> ZOMBIE_BREATH
            = SPELLS.register("zombie_breath", ZombieBreathMagic::new);

}
