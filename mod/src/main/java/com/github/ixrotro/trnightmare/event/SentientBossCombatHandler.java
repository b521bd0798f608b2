/*
 * Raises the bypass settings on Tensura damage sources caused by a sentient boss before other
 * incoming-damage listeners act on them.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;

import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Lets sentient boss attacks bypass dodge and raises their resistance and barrier bypass levels. */
@EventBusSubscriber(modid = "trnightmare")
public final class SentientBossCombatHandler {

    private SentientBossCombatHandler() {}

    /**
     * HIGHEST priority lets lower-priority listeners see the raised values, and receiveCanceled
     * applies them even after an earlier cancel.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void bypassSentientBossDefenses(final LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof AbstractTrNightmareSentientBossEntity)) {
            return;
        }
        if (!(event.getSource() instanceof TensuraDamageSource tensuraSource)) {
            return;
        }
        tensuraSource.tensura$setDodgeBypass();
        // Math.max only ever raises the level: a source at 12 keeps 12, one at 3 becomes 10.
        tensuraSource.tensura$setResistanceBypassLevel(Math.max(tensuraSource.tensura$getResistanceBypassLevel(), 10.0F));
        tensuraSource.tensura$setBarrierBypassLevel(Math.max(tensuraSource.tensura$getBarrierBypassLevel(), 10.0F));
    }
}
