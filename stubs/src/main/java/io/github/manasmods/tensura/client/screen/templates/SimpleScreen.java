// Stand-in for Tensura's SimpleScreen: a screen of a fixed size centred in the window.
package io.github.manasmods.tensura.client.screen.templates;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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

    /** Top-left corner of the centred image, set in {@link #init}. */
    protected int guiLeft, guiTop;
    /** Whether {@link #renderWidgets} draws the widgets at the end of the frame. */
    protected boolean shouldRenderWidgets = true;

    @Override protected void init() { super.init(); guiLeft = (width - imageWidth) / 2; guiTop = (height - imageHeight) / 2; }
    protected int getGuiLeft() { return guiLeft; }
    protected int getGuiTop() { return guiTop; }
    /** Draws the screen's widgets; drawing does nothing here. */
    public void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
