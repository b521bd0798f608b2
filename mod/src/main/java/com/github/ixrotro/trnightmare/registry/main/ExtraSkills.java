/*
 * Registers one ManasSkill, ForbiddenKnowledge, as "trnightmare:forbidden_knowledge" through a
 * deferred register that init attaches to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.extras.ForbiddenKnowledge;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ExtraSkills {

    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, ForbiddenKnowledge> FORBIDDEN_KNOWLEDGE =
            SKILLS.register("forbidden_knowledge", ForbiddenKnowledge::new);

    /**
     * Must run once during mod construction; until then FORBIDDEN_KNOWLEDGE has no bound value to
     * resolve.
     */
    public static void init(IEventBus modEventBus) {
        SKILLS.register(modEventBus);

    }
}
