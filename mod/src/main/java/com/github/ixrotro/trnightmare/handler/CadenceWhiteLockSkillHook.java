/*
 * Blocks skill use by any living entity that has the Cadence white-lock effect. register() hooks
 * three listeners, on the skill library's activate, toggle and scroll events. While the effect is
 * present, each listener returns interruptFalse, which stops the action; otherwise it passes, so
 * other listeners and default handling continue. None of this runs until register() has been
 * called.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;

/**
 * While {@link com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects#CADENCE_WHITE_LOCK} is active: no skill
 * activation, no toggle, no scroll.
 */
public final class CadenceWhiteLockSkillHook {

    private CadenceWhiteLockSkillHook() {}

    public static void register() {
        SkillEvents.ACTIVATE_SKILL.register(CadenceWhiteLockSkillHook::onActivate);
        SkillEvents.TOGGLE_SKILL.register(CadenceWhiteLockSkillHook::onToggle);
        SkillEvents.SKILL_SCROLL.register(CadenceWhiteLockSkillHook::onScroll);
    }

    /**
     * The effect is checked fresh on each event, so the lock ends as soon as the effect is gone.
     */
    private static boolean locked(LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.CADENCE_WHITE_LOCK);
    }

    private static EventResult onActivate(
            Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode
    ) {
        // keyNumber and mode are not consulted, so every activation is refused while locked.
        return locked(owner) ? EventResult.interruptFalse() : EventResult.pass();
    }

    private static EventResult onToggle(Changeable<ManasSkillInstance> instance, LivingEntity owner) {
        return locked(owner) ? EventResult.interruptFalse() : EventResult.pass();
    }

    private static EventResult onScroll(
            Changeable<ManasSkillInstance> instance, LivingEntity owner, Changeable<Integer> mode, Changeable<Double> delta
    ) {
        return locked(owner) ? EventResult.interruptFalse() : EventResult.pass();
    }
}
