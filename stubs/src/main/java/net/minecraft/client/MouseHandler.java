// Stand-in for Minecraft's MouseHandler: the cursor and button state the host sets, a button press and a turn of the wheel.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    public double x, y;
    public boolean left, right, grabbed;
    public double xpos() { return x; }
    public double ypos() { return y; }
    public boolean isLeftPressed() { return left; }
    public boolean isRightPressed() { return right; }

    /** A button pressed (action 1) or let go (0): NeoForge's MouseButton.Pre first (cancelled, nothing), then the left (0) or right (1)
     *  button is held or not, and the key mappings on that button go down or up, a press counting a click. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) return;
        if (button == 0) left = action == 1;
        if (button == 1) right = action == 1;
        com.mojang.blaze3d.platform.InputConstants.Key key = com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, action == 1);
        if (action == 1) KeyMapping.click(key);
    }

    /** The wheel turned: an open screen scrolls; else NeoForge's MouseScrollingEvent, and uncancelled it moves the hotbar selection. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        if (screen != null) {
            if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, xOffset, yOffset)).isCanceled()) return;
            screen.mouseScrolled(x, y, xOffset, yOffset);
            NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Post(screen, x, y, xOffset, yOffset));
        } else if (mc.player != null && yOffset != 0) {
            if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xOffset, yOffset, left, false, right, x, y)).isCanceled()) return;
            Inventory inventory = mc.player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(yOffset), Inventory.getSelectionSize());
        }
    }
}
