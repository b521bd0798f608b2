package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;

/**
 * Blocks unlocking a skill when {@link ShubNiggurathHelper#isLearnBlocked} says so, and
 * otherwise records the unlocked skill instance as a memory.
 */
public final class ShubSkillMemoryHandler {
    private ShubSkillMemoryHandler() { }

    /**
     * Call once during setup. Each call adds another listener.
     */
    public static void register() {
        SkillEvents.UNLOCK_SKILL.register((SkillEvents.UnlockSkillEvent) (instance, owner, unlockMessage) -> {
            if (owner instanceof LivingEntity user) {
                if (ShubNiggurathHelper.isLearnBlocked(user, instance.getSkill(), instance)) {
                    // Cancels the unlock, and nothing is recorded for the blocked skill.
                    return EventResult.interruptFalse();
                }
                // Every allowed unlock is recorded with its concrete instance.
                ShubNiggurathHelper.recordMemory(user, instance);
            }
            // Owners that are not living entities unlock normally and leave no memory.
            return EventResult.pass();
        });
    }
}
