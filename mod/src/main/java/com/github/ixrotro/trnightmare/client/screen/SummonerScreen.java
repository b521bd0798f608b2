/*
 * Lists the summon entries held by SummonerMenu in a scrolling column of up to seven 13-pixel
 * rows, and shows the name, position and dimension of the selected entry on the right. renderBg
 * draws the background, then the rows, the scroll bar and the details, in that order. Mouse input
 * goes to the IScrollBar methods first. Those methods read and write scrollOffset, scrolling and
 * listStartIndex through the accessors at the end of the class. Clicking a row stores it in
 * selectedIndex and sends that row's list index to the server as a menu button id.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.SummonerMenu;

import io.github.manasmods.tensura.client.screen.templates.IScrollBar;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

public class SummonerScreen extends AbstractContainerScreen<SummonerMenu> implements IScrollBar {

    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/gui/skill_creation/skill_creation.png");

    private static final ResourceLocation ABILITY_BAR = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/gui/ability_button.png");

    private float scrollOffset;
    private boolean scrolling;
    private int listStartIndex;

    /**
     * -1 means nothing is selected, and renderDetails then shows the "none" message instead of
     * details.
     */
    private int selectedIndex = -1;

    public SummonerScreen(SummonerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 233;
        this.imageHeight = 140;
    }

    @Override
    protected void init() {
        super.init();
        this.scrollOffset = 0.0f;
        this.listStartIndex = 0;
        // init runs again when the screen is resized, so scrolling and selection reset each time.
        // Selection goes back to the first entry, or to -1 when the list is empty.
        this.selectedIndex = this.menu.getEntries().isEmpty() ? -1 : 0;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        renderEntries(graphics, mouseX, mouseY);
        renderScrollBar(graphics, mouseX, mouseY);
        renderDetails(graphics, mouseX, mouseY);
    }

    private void renderEntries(GuiGraphics graphics, int mouseX, int mouseY) {
        List<SummonerMenu.SummonEntry> entries = this.menu.getEntries();

        // The end index is capped at the list size. For example, with listStartIndex 3 and 10
        // entries, min(3 + 7, 10) = 10, so rows 3 to 9 are drawn.
        int renderCount = Math.min(this.listStartIndex + this.getScrollBarRenderCount(), entries.size());

        for (int i = this.listStartIndex; i < renderCount; i++) {
            SummonerMenu.SummonEntry entry = entries.get(i);
            int x = this.leftPos + 6;
            // Rows are placed relative to the first visible entry. With listStartIndex 3, entry 5
            // is drawn at topPos + 43 + 2 * 13 = topPos + 69.
            int y = this.topPos + 43 + (i - this.listStartIndex) * 13;

            // This 89x13 hit box must match the one in mouseClicked, or the hover highlight and
            // the clickable area would disagree.
            boolean isHovered = mouseX >= x && mouseY >= y && mouseX < x + 89 && mouseY < y + 13;
            boolean isSelected = i == this.selectedIndex;

            // The lower half of the texture is the highlighted button
            graphics.blit(ABILITY_BAR, x, y, 0.0f, isHovered || isSelected ? 13.0f : 0.0f, 89, 13, 89, 26);

            int textColor = 0xFFFFFF;
            if (isSelected) {
                textColor = 0xFFFF55;
            }
            graphics.drawString(this.font, entry.getName(), x + 3, y + 3, textColor, false);
        }
    }

    private void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        // The bounds check covers a selection left over after the entry list has shrunk.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.menu.getEntries().size()) {
            SummonerMenu.SummonEntry entry = this.menu.getEntries().get(this.selectedIndex);

            int faceX = this.leftPos + 156;
            int faceY = this.topPos + 6;
            graphics.fill(faceX, faceY, faceX + 32, faceY + 32, 0x80000000);

            // Draws "P" when the entity type string contains "player", and "M" otherwise.
            String face = entry.getEntityType().contains("player") ? "P" : "M";
            graphics.drawCenteredString(this.font, face, faceX + 16, faceY + 10, 0xFFFFFF);

            int textX = this.leftPos + 125;
            int textY = this.topPos + 48;

            graphics.drawString(this.font, Component.literal(entry.getName()), textX, textY, 0xFFFFFF, false);
            graphics.drawString(this.font, Component.literal("Pos: " +
                    format(entry.getX()) + ", " +
                    format(entry.getY()) + ", " +
                    format(entry.getZ())
            ), textX, textY + 22, 0xFFFFFF, false);

            graphics.drawString(this.font, Component.literal("Dim: " + entry.getDimension()),
                    textX, textY + 40, 0xFFFFFF, false);
        } else {
            graphics.drawCenteredString(this.font, Component.translatable("trnightmare.skill.summoner.none"),
                    this.leftPos + 170, this.topPos + 70, 0xFFFFFF);
        }
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator in every client language, so 12.345 is
        // shown as "12.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scroll bar is checked first, so a click on it never selects a row.
        if (this.clickedScrollBar(mouseX, mouseY)) {
            return true;
        }

        List<SummonerMenu.SummonEntry> entries = this.menu.getEntries();
        // Repeats the row layout from renderEntries so that clicks land on the drawn rows.
        int renderCount = Math.min(this.listStartIndex + this.getScrollBarRenderCount(), entries.size());

        for (int i = this.listStartIndex; i < renderCount; i++) {
            int x = this.leftPos + 6;
            int y = this.topPos + 43 + (i - this.listStartIndex) * 13;

            if (mouseX >= x && mouseY >= y && mouseX < x + 89 && mouseY < y + 13) {
                this.selectedIndex = i;
                // The click sound plays whether or not the server is told about the click.
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));

                if (this.minecraft != null && this.minecraft.gameMode != null) {
                    // The list index i doubles as the button id, so the server menu must order its
                    // entries the same way.
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, i);
                }
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The scroll bar handles the wheel, but the event is still passed on to the superclass.
        this.scrolledScrollBar(deltaY);
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggedScrollBar(mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public float getScrollOffset() {
        return this.scrollOffset;
    }

    @Override
    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    @Override
    public boolean isScrolling() {
        return this.scrolling;
    }

    @Override
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public int getListStartIndex() {
        return this.listStartIndex;
    }

    @Override
    public void setListStartIndex(int listStartIndex) {
        this.listStartIndex = listStartIndex;
    }

    @Override
    public int getScrollBarX() {
        // The scroll bar sits 3 pixels to the right of the rows, which end at leftPos + 6 + 89 =
        // 95.
        return this.leftPos + 98;
    }

    @Override
    public int getScrollBarY() {
        return this.topPos + 43;
    }

    @Override
    public int getScrollBarTotalSpace() {
        // 91 pixels equals the seven visible rows of 13 pixels each.
        return 91;
    }

    @Override
    public int getScrollBarListSize() {
        return this.menu.getEntries().size();
    }

    @Override
    public int getScrollBarRenderCount() {
        return 7;
    }
}
