package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.mob.BossFloorConfig;

import io.github.manasmods.tensura.mixin.accessor.AccessorRangedAttribute;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Raises the max-health attribute ceiling so bosses keep their listed health
 * instead of being clamped to the attribute maximum.
 *
 * <p>The ceiling is rewritten through Tensura's {@code AccessorRangedAttribute}
 * accessor, applied at two points:
 * <ul>
 *   <li>{@link FMLLoadCompleteEvent} — deferred {@code MOD} subscriber.</li>
 *   <li>{@link ServerAboutToStartEvent} — every world/dedicated-server start.</li>
 * </ul>
 *
 * <p>Gated by {@code raiseHealthCap} in the {@link BossFloorConfig}; never
 * lowers a cap that is already higher.
 */
public final class BossHealthCapEvents {

    private BossHealthCapEvents() {
    }

    /** Raises vanilla's {@code max_health} ceiling to the configured cap. */
    public static void raise() {
        BossFloorConfig cfg = BossFloorConfig.get();
        // With no config loaded, the raise still runs, with a cap of 100000.
        boolean enabled = cfg == null || cfg.raiseHealthCap;
        double cap = cfg == null ? 100_000D : cfg.healthCap;
        if (!enabled) {
            return;
        }
        // If max health is not a ranged attribute, there is no ceiling to raise, and the call does
        // nothing.
        if (!(Attributes.MAX_HEALTH.value() instanceof RangedAttribute ranged)) {
            return;
        }
        // Never lower — if another mod already set a higher cap, leave it be.
        if (ranged.getMaxValue() < cap) {
            ((AccessorRangedAttribute) ranged).setMaxValue(cap);
            // Logged only when the cap actually moved, so repeated calls stay quiet.
            TRNightmare.LOGGER.info(
                    "Raised the max-health cap to {} so bosses keep their listed health.", cap);
        }
    }

    /** Lift the cap once mod loading completes. */
    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class Mod {
        private Mod() {
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onLoadComplete(FMLLoadCompleteEvent event) {
            // Load-complete handlers may run off the main thread. enqueueWork defers the attribute
            // change to the main thread.
            event.enqueueWork(BossHealthCapEvents::raise);
        }
    }

    /** Re-assert the raised cap as a server starts. */
    @EventBusSubscriber(modid = "trnightmare")
    public static final class Game {
        private Game() {
        }

        @SubscribeEvent
        public static void onServerStarting(ServerAboutToStartEvent event) {
            // Calling raise again is harmless because the cap only moves up. This also picks up a
            // cap that changed since loading.
            raise();
        }
    }
}
