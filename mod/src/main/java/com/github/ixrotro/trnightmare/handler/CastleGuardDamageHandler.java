/*
 * Cancels incoming damage to a living entity whenever CastleGuardHelper says God Mode should stop
 * it; that decision, based on the entity and the damage source, is made entirely in the helper.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.util.CastleGuardHelper;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class CastleGuardDamageHandler {

    private CastleGuardDamageHandler() {}

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (CastleGuardHelper.cancelGodModeDamage(entity, event.getSource())) {
            event.setCanceled(true);
        }
    }
}
