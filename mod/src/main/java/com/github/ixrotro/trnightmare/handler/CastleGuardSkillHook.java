/*
 * Registers two skill-library listeners that refuse skill activation and toggling for a living
 * owner with active God Mode, and pass otherwise so normal handling continues. Scrolling is not
 * hooked, and nothing applies until register() is called.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.util.CastleGuardHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;

/**
 * Cancels skill activation and toggling while God Mode is active.
 */
public final class CastleGuardSkillHook {

    private CastleGuardSkillHook() {}

    public static void register() {
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) -> {
            // The pattern check also binds the owner as a LivingEntity for the helper call.
            if (owner instanceof LivingEntity living && CastleGuardHelper.isGodModeActive(living)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        SkillEvents.TOGGLE_SKILL.register((instance, owner) -> {
            if (owner instanceof LivingEntity living && CastleGuardHelper.isGodModeActive(living)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }
}
