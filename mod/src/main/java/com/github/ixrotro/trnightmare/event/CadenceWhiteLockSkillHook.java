/*
 * Cancels skill activation, toggling and scrolling for any living owner under the white-lock
 * effect. Other owners pass through to the remaining listeners. Nothing here takes effect until
 * register() has attached the three listeners to the skill events.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;

/**
 * {@link com.github.ixrotro.trnightmare.registry.NightmareMobEffects#CADENCE_WHITE_LOCK}: skill activation,
 * toggling and scrolling are cancelled while active.
 */
public final class CadenceWhiteLockSkillHook {

    private CadenceWhiteLockSkillHook() {
    }

    /**
     * Attaches one listener to each of the three skill events.
     */
    public static void register() {
        SkillEvents.ACTIVATE_SKILL.register(CadenceWhiteLockSkillHook::onActivate);
        SkillEvents.TOGGLE_SKILL.register(CadenceWhiteLockSkillHook::onToggle);
        SkillEvents.SKILL_SCROLL.register(CadenceWhiteLockSkillHook::onScroll);
    }

    /**
     * The lock depends only on whether the effect is present, not on its level or remaining time.
     */
    private static boolean locked(LivingEntity owner) {
        return owner.hasEffect(NightmareMobEffects.CADENCE_WHITE_LOCK);
    }

    private static EventResult onActivate(Changeable<ManasSkillInstance> instance,
            LivingEntity owner, int keyNumber, int mode) {
        // interruptFalse stops the event and reports it as refused. pass lets later listeners and
        // the default handling run. The key number and mode do not matter.
        return locked(owner) ? EventResult.interruptFalse() : EventResult.pass();
    }

    private static EventResult onToggle(Changeable<ManasSkillInstance> instance,
            LivingEntity owner) {
        // Same check as activation, for toggles.
        return locked(owner) ? EventResult.interruptFalse() : EventResult.pass();
    }

    private static EventResult onScroll(Changeable<ManasSkillInstance> instance,
            LivingEntity owner, Changeable<Integer> mode,
            Changeable<Double> delta) {
        // Same check again. The scroll mode and delta values are left unchanged.
        return locked(owner) ? EventResult.interruptFalse() : EventResult.pass();
    }
}
