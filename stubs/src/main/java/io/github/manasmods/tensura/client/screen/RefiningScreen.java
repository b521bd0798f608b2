// Stand-in for Tensura's RefiningScreen: the screen of a RefiningMenu, titled by nothing (drawing does nothing here).
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.menu.RefiningMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class RefiningScreen extends AbstractContainerScreen<RefiningMenu<?>> {
    public RefiningScreen(RefiningMenu<?> menu, Inventory inventory) { super(menu, inventory, Component.empty()); }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}
}
