package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;

/**
 * Registers a listener on {@link SkillEvents#UNLOCK_SKILL} that cancels the unlock when
 * {@link ShubNiggurathHelper#isLearnBlocked} blocks the skill for a living owner, and otherwise records
 * the unlocked skill through {@link ShubNiggurathHelper#recordMemory}.
 */
public final class ShubSkillMemoryHandler {

    private ShubSkillMemoryHandler() {}

    public static void register() {
        SkillEvents.UNLOCK_SKILL.register((instance, owner, unlockMessage) -> {
            // A non-living owner is neither blocked nor recorded, and the unlock goes ahead.
            if (!(owner instanceof LivingEntity livingOwner)) {
                return dev.architectury.event.EventResult.pass();
            }
            if (ShubNiggurathHelper.isLearnBlocked(livingOwner, instance.getSkill(), instance)) {
                // Cancelling here returns before recordMemory, so a blocked skill is never
                // remembered.
                return dev.architectury.event.EventResult.interruptFalse();
            }
            // Only unlocks that were not blocked reach this point.
            ShubNiggurathHelper.recordMemory(livingOwner, instance);
            return dev.architectury.event.EventResult.pass();
        });
    }
}
