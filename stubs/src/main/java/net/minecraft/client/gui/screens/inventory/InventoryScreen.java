// Stand-in for Minecraft's InventoryScreen: its entity-preview helpers (they draw nothing).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Each method has an empty body and draws nothing, unlike Minecraft, where these draw the entity
 * inside the given box.
 */
public class InventoryScreen {
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x0, int y0, int x1, int y1, int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {}
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x0, int y0, int x1, int y1, float scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {}
    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {}
}
