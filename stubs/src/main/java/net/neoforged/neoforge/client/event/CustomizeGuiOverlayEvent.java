// Stand-in for NeoForge's CustomizeGuiOverlayEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's event, this one holds no window and has no getWindow.
 */
public class CustomizeGuiOverlayEvent extends Event {
    private final net.minecraft.client.gui.GuiGraphics guiGraphics;
    private final DeltaTracker partialTick;
    public CustomizeGuiOverlayEvent(net.minecraft.client.gui.GuiGraphics guiGraphics, DeltaTracker partialTick) { this.guiGraphics = guiGraphics; this.partialTick = partialTick; }
    public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return guiGraphics; }
    public DeltaTracker getPartialTick() { return partialTick; }

    public static class BossEventProgress extends CustomizeGuiOverlayEvent implements ICancellableEvent {
        private final net.minecraft.client.gui.components.LerpingBossEvent bossEvent;
        private final int x;
        private final int y;
        private int increment;
        public BossEventProgress(net.minecraft.client.gui.GuiGraphics guiGraphics, DeltaTracker partialTick, net.minecraft.client.gui.components.LerpingBossEvent bossEvent, int x, int y, int increment) { super(guiGraphics, partialTick); this.bossEvent = bossEvent; this.x = x; this.y = y; this.increment = increment; }
        public net.minecraft.client.gui.components.LerpingBossEvent getBossEvent() { return bossEvent; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getIncrement() { return increment; }
        public void setIncrement(int increment) { this.increment = increment; }
    }
}
