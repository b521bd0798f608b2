/*
 * Registers a single skill, inner_world, in the ManasCore skill registry under the trnightmare
 * namespace through its own DeferredRegister, separate from the one in BattlewillArts.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.skill.common.InnerWorldSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CommonSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    public static final DeferredHolder<ManasSkill, InnerWorldSkill> INNER_WORLD = SKILLS.register("inner_world", InnerWorldSkill::new);

    private CommonSkills() {
    }

    /**
     * Must receive the mod event bus before registration runs, or INNER_WORLD is never filled.
     */
    public static void init(IEventBus modEventBus) {
        SKILLS.register(modEventBus);
    }
}
