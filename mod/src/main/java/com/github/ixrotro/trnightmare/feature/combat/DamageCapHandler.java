package com.github.ixrotro.trnightmare.feature.combat;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Wires {@link DamageCapService} into living damage at LOWEST priority of the Pre
 *  phase and keeps its per-entity tracks clean. */
@EventBusSubscriber(modid = "trnightmare")
public final class DamageCapHandler {
    private DamageCapHandler() {}

    /** How often, in ticks, stale tracks are purged. */
    private static final int PURGE_INTERVAL = 600;

    /**
     * LOWEST priority, so the cap sees the amount every other listener settled on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        float amount = event.getNewDamage();
        float capped = DamageCapService.apply(target, event.getSource(), amount);
        // The amount is only written back when the cap changed it.
        if (capped != amount) event.setNewDamage(capped);
    }

    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Ledgers are keyed by entity id, so an entity leaving drops its entry.
        DamageCapService.forget(event.getEntity().getId());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int tick = event.getServer().getTickCount();
        // Purges every 600 ticks (30 seconds at 20 ticks per second).
        if (tick % PURGE_INTERVAL == 0) DamageCapService.purgeStale(tick);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The ledger map is static, so it is emptied for a later server in the same JVM.
        DamageCapService.clear();
    }
}
