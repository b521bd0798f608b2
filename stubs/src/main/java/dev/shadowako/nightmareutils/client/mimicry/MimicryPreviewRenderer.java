// Stand-in for nightmareutils' MimicryPreviewRenderer: draws a mimicry preview (drawing does nothing here).
package dev.shadowako.nightmareutils.client.mimicry;

import dev.shadowako.nightmareutils.mimicry.MimicryEntry;
import net.minecraft.client.gui.GuiGraphics;

public final class MimicryPreviewRenderer {
    private MimicryPreviewRenderer() {}

    public static void render(GuiGraphics graphics, int x, int y, int width, int height, MimicryEntry entry, int mouseX, int mouseY) {}
}
