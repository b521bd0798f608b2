/*
 * Adds a flat bonus to incoming damage when a Dragon Lord is the attacker, sized by
 * lord.healthBonus(victim). It runs at HIGH priority, so the bonus is already in the amount when
 * normal-priority listeners such as multipliers scale it.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.dragonlord.DragonLordEntity;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Cộng thêm sát thương theo máu của nạn nhân khi Dragon Lord đánh trúng. */
@EventBusSubscriber(modid = "trnightmare")
public final class DragonLordDamageHandler {

    private DragonLordDamageHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof DragonLordEntity lord)) return;
        // A lord hit by its own source gets no bonus.
        if (victim == lord) return;

        float bonus = lord.healthBonus(victim);
        if (bonus > 0.0F) event.setAmount(event.getAmount() + bonus);
    }
}
