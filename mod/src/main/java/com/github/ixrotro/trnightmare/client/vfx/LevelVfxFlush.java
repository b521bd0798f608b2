/*
 * Flushes the shared VFXHelper.Layers level buffers once per frame on the client, when the level
 * render reaches its AFTER_LEVEL stage.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Flushes {@link VFXHelper.Layers}' level buffers once per frame at
 * {@link RenderLevelStageEvent.Stage#AFTER_LEVEL}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class LevelVfxFlush {
    private LevelVfxFlush() {
    }

    /**
     * Lowest priority runs this after other handlers of the same event, so their effects are
     * queued before the flush.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires at several stages each frame; this check limits the flush to one.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            VFXHelper.Layers.flushLevelBuffers();
        }
    }
}
