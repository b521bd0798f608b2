/*
 * Keeps mobs that have the Cadence white-lock effect without a target. Target-change events for
 * such mobs are rewritten to a null target. After each server-side mob tick, any target the mob
 * still holds is cleared, so a target it already had is dropped too.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class CadenceWhiteLockMobTick {

    private CadenceWhiteLockMobTick() {}

    // Block new target acquisition.
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (!mob.hasEffect(NightmareMobEffects.CADENCE_WHITE_LOCK)) {
            return;
        }
        // Veto every target switch while under Cadence white lock.
        event.setNewAboutToBeSetTarget(null);
    }

    // Force-clear any existing target each tick.
    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        // Only the server's copy of the mob is changed.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (!mob.hasEffect(NightmareMobEffects.CADENCE_WHITE_LOCK)) {
            return;
        }
        // Checking first avoids calling setTarget when there is nothing to clear.
        if (mob.getTarget() != null) {
            mob.setTarget(null);
        }
    }
}
