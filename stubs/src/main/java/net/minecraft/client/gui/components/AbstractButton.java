// Stand-in for Minecraft's AbstractButton: a widget whose click (or Enter/Space) presses it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }
    public abstract void onPress();
    public void onClick(double mouseX, double mouseY) { onPress(); }
    public boolean keyPressed(int key, int scan, int mods) {
        if (!active || !visible || !(key == 257 || key == 32 || key == 335)) return false;
        // No click sound plays here, unlike Minecraft's button.
        onPress();
        return true;
    }
}
