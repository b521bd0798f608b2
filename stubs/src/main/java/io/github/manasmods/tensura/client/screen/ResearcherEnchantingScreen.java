// Stand-in for Tensura's ResearcherEnchantingScreen: the screen of a ResearcherEnchantingMenu (drawing does nothing here).
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.menu.ResearcherEnchantingMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ResearcherEnchantingScreen extends AbstractContainerScreen<ResearcherEnchantingMenu> {
    public ResearcherEnchantingScreen(ResearcherEnchantingMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
    public ResearcherEnchantingScreen(ResearcherEnchantingMenu menu, Inventory inventory) { this(menu, inventory, Component.empty()); }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}
}
