/*
 * Provides a base for fixed-size 233x140 container screens: a textured backdrop with two framed
 * panels (a list on the left, details on the right), plus helpers for two-state selection buttons
 * and labelled stat bars. It also holds the scroll state that the IScrollBar interface reads and
 * writes through the getters and setters at the end. init clears the scroll position and list
 * start index, then calls resetDetailState so a subclass can clear its own detail state.
 * renderDualPanelFrame is final and is not called from this class itself. At this level the scroll
 * bar reports a list size of 0.
 */
package com.github.ixrotro.trnightmare.client.screen;

import io.github.manasmods.tensura.client.screen.templates.IScrollBar;
import io.github.manasmods.tensura.util.client.RenderHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractDualPanelMenuScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T>
        implements IScrollBar {
    protected static final ResourceLocation PANEL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/radial_menu_shell.png");
    protected static final ResourceLocation ACTION_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/radial_menu_button.png");
    /**
     * These are mutable per instance, unlike the static defaults above. A subclass can swap the
     * backdrop or button texture, or turn off the two drawn panel frames, without overriding the
     * drawing methods.
     */
    protected ResourceLocation backgroundTexture = PANEL_TEXTURE;
    protected ResourceLocation actionTexture = ACTION_TEXTURE;
    protected boolean drawBuiltInPanels = true;

    protected static final int SCREEN_WIDTH = 233;
    protected static final int SCREEN_HEIGHT = 140;

    protected static final int LIST_X = 7;
    protected static final int LIST_Y = 42;
    protected static final int LIST_WIDTH = 100;
    protected static final int LIST_HEIGHT = 13;
    /**
     * Seven visible rows of LIST_HEIGHT 13 give 7 * 13 = 91 pixels, which equals SCROLL_SPACE, so
     * the scroll track spans exactly the visible list.
     */
    protected static final int LIST_VISIBLE = 7;
    protected static final int SCROLL_X = 101;
    protected static final int SCROLL_Y = 42;
    protected static final int SCROLL_SPACE = 91;

    protected static final int DETAIL_X = 120;
    protected static final int DETAIL_Y = 44;
    protected static final int DETAIL_WIDTH = 102;
    protected static final int DETAIL_HEIGHT = 88;

    protected static final int TITLE_COLOR = 0xFFFFFFFF;
    protected static final int PANEL_COLOR = 0xFF191F2C;
    protected static final int PANEL_ACCENT = 0xFF7B5AE8;
    protected static final int PANEL_SECONDARY = 0xFF23314A;
    protected static final int BAR_BACKGROUND = 0xFF3B4258;

    /**
     * Shared scroll state, read and written only through the IScrollBar accessors below and reset
     * in init.
     */
    protected float scrollOffset;
    protected boolean scrolling;
    protected int listStartIndex;

    protected AbstractDualPanelMenuScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = SCREEN_WIDTH;
        this.imageHeight = SCREEN_HEIGHT;
        this.backgroundTexture = PANEL_TEXTURE;
        this.actionTexture = ACTION_TEXTURE;
        this.drawBuiltInPanels = true;
    }

    @Override
    protected void init() {
        super.init();
        // init also runs when the window is resized, so the list returns to the top and the detail
        // state is cleared each time.
        this.scrollOffset = 0.0F;
        this.listStartIndex = 0;
        resetDetailState();
    }

    /**
     * Empty hook, called last in init after the scroll state is reset.
     */
    protected void resetDetailState() {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so tooltips sit above the slots and labels.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.8F, 0.8F, 1.0F);
        // Text is drawn in the 0.8-scaled space, so dividing titleLabelY by 0.8 puts it back at
        // the same on-screen height. For example, 6 becomes (int) 7.5 = 7, which lands at 5.6
        // pixels. The centre x of 70 is in scaled units, so it sits at about 56 pixels.
        RenderHelper.drawCenteredText(graphics, this.font, this.title, 70, (int) (titleLabelY / 0.8F), TITLE_COLOR, false);
        graphics.pose().popPose();
    }

    protected final void renderDualPanelFrame(GuiGraphics graphics) {
        // The texture size passed equals the drawn size, so the whole image maps 1:1 onto the
        // 233x140 screen area.
        graphics.blit(this.backgroundTexture, this.leftPos, this.topPos, 0.0F, 0.0F, this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);
        if (this.drawBuiltInPanels) {
            // The left frame spans x 4 to 104 around the list at LIST_X 7. The right frame spans
            // 118 to 226 around the detail area at DETAIL_X 120 (width 102).
            drawPanelFrame(graphics, this.leftPos + 4, this.topPos + 40, 100, 94, PANEL_ACCENT);
            drawPanelFrame(graphics, this.leftPos + 118, this.topPos + 40, 108, 94, PANEL_SECONDARY);
        }
    }

    protected final void drawPanelFrame(GuiGraphics graphics, int x, int y, int width, int height, int accentColor) {
        graphics.fill(x, y, x + width, y + height, PANEL_COLOR);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_COLOR);
        // The accent border is inset one pixel from the fill edge and starts two pixels in,
        // leaving dark corners.
        graphics.hLine(x + 2, x + width - 2, y + 1, accentColor);
        graphics.hLine(x + 2, x + width - 2, y + height - 2, accentColor);
        graphics.vLine(x + 1, y + 2, y + height - 2, accentColor);
        graphics.vLine(x + width - 2, y + 2, y + height - 2, accentColor);
    }

    protected final void drawSelectionButton(GuiGraphics graphics, int x, int y, int width, int height, boolean hovered, boolean selected) {
        // The button texture holds two frames stacked vertically (total height height * 2). A v
        // offset of height picks the lower frame whenever the button is selected or hovered.
        graphics.blit(this.actionTexture, x, y, 0.0F, (selected || hovered) ? height : 0.0F, width, height, width, height * 2);
    }

    protected final void drawStatBar(GuiGraphics graphics, int x, int y, String label, int value, int max, int barColor) {
        // Uses a default width of 90 pixels and a label scale of 0.75.
        drawStatBar(graphics, x, y, label, value, max, barColor, 90, 0.75F);
    }

    protected final void drawStatBar(GuiGraphics graphics, int x, int y, String label, int value, int max, int barColor, int barWidth, float labelScale) {
        graphics.pose().pushPose();
        graphics.pose().scale(labelScale, labelScale, 1.0F);
        // Coordinates are divided by the scale so the text starts at (x, y) once the scale is
        // applied.
        graphics.drawString(this.font, label + ": " + value + "/" + max, (int) (x / labelScale), (int) (y / labelScale), TITLE_COLOR, false);
        graphics.pose().popPose();
        int barX = x;
        // The bar sits below the scaled label. With a line height of 9 and scale 0.75, round(6.75)
        // = 7, so the bar starts 7 pixels down and is 4 pixels tall.
        int barY = y + Math.max(6, Math.round(this.font.lineHeight * labelScale));
        graphics.fill(barX, barY, barX + barWidth, barY + 4, BAR_BACKGROUND);
        // Nothing is filled when max or value is zero or negative. Otherwise at least 1 pixel is
        // shown and overflow is capped at barWidth. For example, 30/120 of 90 gives 22 pixels.
        if (max > 0 && value > 0) {
            int filled = Math.max(1, Math.min(barWidth, (int) ((value / (float) max) * barWidth)));
            graphics.fill(barX, barY, barX + filled, barY + 4, barColor);
        }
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
    public void setListStartIndex(int listStartIndex) {
        this.listStartIndex = listStartIndex;
    }

    @Override
    public int getScrollBarX() {
        return this.leftPos + SCROLL_X;
    }

    @Override
    public int getScrollBarY() {
        return this.topPos + SCROLL_Y;
    }

    @Override
    public int getScrollBarTotalSpace() {
        return SCROLL_SPACE;
    }

    @Override
    public int getScrollBarListSize() {
        return 0;
    }

    @Override
    public int getScrollBarRenderCount() {
        return LIST_VISIBLE;
    }
}
