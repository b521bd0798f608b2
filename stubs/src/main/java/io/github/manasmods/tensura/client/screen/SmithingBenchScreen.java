// Stand-in for Tensura's SmithingBenchScreen: the screen of a smithing bench menu (drawing does nothing here).
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.menu.SmithingBenchMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class SmithingBenchScreen extends AbstractContainerScreen<SmithingBenchMenu> {
    public SmithingBenchScreen(SmithingBenchMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}
}
