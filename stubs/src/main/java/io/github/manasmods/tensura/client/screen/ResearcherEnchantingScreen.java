// Stand-in for Tensura's ResearcherEnchantingScreen: the screen of a ResearcherEnchantingMenu (drawing does nothing here).
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.client.screen.templates.IScrollBar;
import io.github.manasmods.tensura.menu.ResearcherEnchantingMenu;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.enchantment.Enchantment;

public class ResearcherEnchantingScreen extends AbstractContainerScreen<ResearcherEnchantingMenu> implements IScrollBar {
    /** The enchantments the list shows (after the search filter). */
    protected List<Holder<Enchantment>> filtered = new ArrayList<>();
    protected float scrollOffset;
    protected boolean scrolling;
    protected int listStartIndex;

    public ResearcherEnchantingScreen(ResearcherEnchantingMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
    public ResearcherEnchantingScreen(ResearcherEnchantingMenu menu, Inventory inventory) { this(menu, inventory, Component.empty()); }

    @Override public int getScrollBarX() { return leftPos + 97; }
    @Override public int getScrollBarY() { return topPos + 18; }
    @Override public int getScrollBarTotalSpace() { return 52; }
    @Override public int getScrollBarListSize() { return filtered.size(); }
    @Override public int getScrollBarRenderCount() { return 4; }
    @Override public float getScrollOffset() { return scrollOffset; }
    @Override public void setScrollOffset(float scrollOffset) { this.scrollOffset = scrollOffset; }
    @Override public boolean isScrolling() { return scrolling; }
    @Override public void setScrolling(boolean scrolling) { this.scrolling = scrolling; }
    @Override public int getListStartIndex() { return listStartIndex; }
    @Override public void setListStartIndex(int listStartIndex) { this.listStartIndex = listStartIndex; }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}
}
