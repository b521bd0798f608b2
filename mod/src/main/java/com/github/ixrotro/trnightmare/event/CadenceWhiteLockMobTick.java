/*
 * Keeps mobs under the white-lock effect without a target: one listener cancels any new target as
 * it is chosen, and the other clears any target still set after the mob's tick on the server.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Mobs do not pick or keep targets while
 * {@link com.github.ixrotro.trnightmare.registry.NightmareMobEffects#CADENCE_WHITE_LOCK} is active.
 */
public final class CadenceWhiteLockMobTick {

    private CadenceWhiteLockMobTick() {
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity e = event.getEntity();
        // Non-mobs, and mobs without the effect, keep the target they chose.
        if (!(e instanceof Mob mob) || !mob.hasEffect(NightmareMobEffects.CADENCE_WHITE_LOCK)) {
            return;
        }
        // Setting null means the target change leaves the mob with no target.
        event.setNewAboutToBeSetTarget(null);
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        // Only runs on the server.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Also clears a target the mob already held from before the effect was applied.
        if (mob.hasEffect(NightmareMobEffects.CADENCE_WHITE_LOCK) && mob.getTarget() != null) {
            mob.setTarget(null);
        }
    }
}
