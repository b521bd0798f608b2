// Stand-in for Tensura's SkillCreationScreen: the screen of a SkillCreationMenu (drawing does nothing here).
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.menu.SkillCreationMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class SkillCreationScreen extends AbstractContainerScreen<SkillCreationMenu> {
    public SkillCreationScreen(SkillCreationMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}
}
