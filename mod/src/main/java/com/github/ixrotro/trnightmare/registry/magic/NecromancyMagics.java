/*
 * Queues the zombie_breath skill in ManasCore's skill registry under the trnightmare namespace;
 * the skill object is built only when NeoForge runs registration.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.necromancy.ZombieBreathMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NecromancyMagics {
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(),
            "trnightmare");

    public static final DeferredHolder<ManasSkill, ZombieBreathMagic> ZOMBIE_BREATH = SPELLS.register(
            "zombie_breath", ZombieBreathMagic::new
    );

    /**
     * Calling this loads the class first, so the static register call above has already queued its
     * entry before SPELLS subscribes to the bus.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
