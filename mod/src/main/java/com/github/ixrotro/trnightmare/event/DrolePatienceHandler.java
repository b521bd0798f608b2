package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.demon.DroleEntity;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

/** Wiring event — logic nằm trong {@link DroleEntity#onHeal}. */
@EventBusSubscriber(modid = "trnightmare")
public final class DrolePatienceHandler {

    private DrolePatienceHandler() {}

    /**
     * LOWEST: chạy sau các listener hồi máu khác; bỏ qua nếu đã bị hủy.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHeal(LivingHealEvent event) {
        if (event.isCanceled()) return;
        // The callback lets DroleEntity cancel the heal. The amount it receives has already been
        // changed by every earlier-priority listener.
        DroleEntity.onHeal(event.getEntity(), event.getAmount(), () -> event.setCanceled(true));
    }
}
