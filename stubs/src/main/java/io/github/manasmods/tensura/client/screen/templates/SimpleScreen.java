// Stand-in for Tensura's SimpleScreen: a screen of a fixed size centred in the window.
package io.github.manasmods.tensura.client.screen.templates;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class SimpleScreen extends Screen {
    protected final int imageWidth, imageHeight;
    /** The local player the screen was opened for. */
    protected final LocalPlayer player = Minecraft.getInstance().player;

    public SimpleScreen(Component title, int imageWidth, int imageHeight) {
        super(title);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    protected int getGuiLeft() { return (width - imageWidth) / 2; }
    protected int getGuiTop() { return (height - imageHeight) / 2; }
}
