package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.JusticeSoulSkill;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Justice Soul damage bypass hooks:
 * <ul>
 *   <li>{@link LivingIncomingDamageEvent} LOWEST — uncancel the event and restore damage
 *       reduced to zero by earlier handlers.</li>
 *   <li>{@link LivingDamageEvent.Pre} — set {@code setNewDamage} back to the original damage
 *       when it was reduced to zero.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class JusticeSoulHandler {

    private JusticeSoulHandler() {
    }

    /**
     * LOWEST with receiveCanceled lets this handler run after every other one, including those
     * that cancelled, and undo their cancel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!JusticeSoulSkill.isJusticeDamage(event.getSource())) {
            return;
        }
        event.setCanceled(false);
        // Only a zero or negative amount is restored. A partial reduction stays: 10 cut to 4 stays
        // 4, while 10 cut to 0 goes back to 10.
        if (event.getAmount() <= 0.0F) {
            event.setAmount(event.getOriginalAmount());
        }
    }

    /**
     * LOW runs before the LOWEST handler in KindnessSoulHandler, so an immortal or shielded target
     * still ends at zero.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        if (!JusticeSoulSkill.isJusticeDamage(event.getSource())) {
            return;
        }
        if (event.getNewDamage() <= 0.0F) {
            event.setNewDamage(event.getOriginalDamage());
        }
    }
}
