/*
 * Turns a container screen into a full-window canvas. init stretches the image area over the whole
 * window with zero origin and label offsets, and renderLabels draws nothing, so subclasses place
 * everything in window coordinates. Most drawing helpers forward to a NightmareFrameKit built
 * lazily from the screen font. Each takes a UiPalette, a record that derives every surface, row,
 * button and divider shade from ten base colours through mixOpaque and withFixedAlpha. Search
 * fields are plain borderless EditBoxes: their frame, colours and placeholder hint are applied
 * separately through the helpers here.
 */
package com.github.ixrotro.trnightmare.client.screen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

abstract class AbstractNightmareFrameScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * Created on the first call to kit() with the font set at that moment, then reused for the
     * life of the screen.
     */
    private NightmareFrameKit kit;

    protected AbstractNightmareFrameScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        // super.init first centres leftPos and topPos from the old image size. The assignments
        // after it then override that, so the screen covers the whole window and follows its size
        // on every resize.
        super.init();
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        this.leftPos = 0;
        this.topPos = 0;
        this.titleLabelX = 0;
        this.titleLabelY = 0;
        this.inventoryLabelX = 0;
        this.inventoryLabelY = 0;
    }

    /**
     * Left empty so the default title and inventory labels are never drawn over the full-window
     * layout.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    protected EditBox createSearchField(int x, int y, int width, String initialValue, Consumer<String> responder, UiPalette palette) {
        EditBox field = new EditBox(this.font, x, y, width, 12, Component.empty());
        // Drawn without its own border. The surrounding frame comes from drawSearchFieldFrame and
        // the colours from the palette.
        field.setBordered(false);
        field.setMaxLength(64);
        // The responder is attached before setValue, so it also receives the initial value once
        // during creation.
        field.setResponder(responder);
        field.setValue(initialValue);
        refreshSearchFieldTheme(field, palette);
        return field;
    }

    protected void refreshSearchFieldTheme(EditBox field, UiPalette palette) {
        // Returns quietly on a null field, so callers can refresh the theme before a field exists.
        if (field == null) {
            return;
        }
        field.setTextColor(palette.textMain());
        field.setTextColorUneditable(palette.textMuted());
    }

    protected NightmareFrameKit kit() {
        if (kit == null) {
            kit = new NightmareFrameKit(this.font);
        }
        return kit;
    }

    protected void renderBackdrop(GuiGraphics graphics, float time, UiPalette palette, int frameX, int frameY, int frameWidth, int frameHeight) {
        kit().renderBackdrop(graphics, this.width, this.height, time, palette, frameX, frameY, frameWidth, frameHeight);
    }

    protected void drawFrame(GuiGraphics graphics, int x, int y, int w, int h, UiPalette palette) {
        kit().drawFrame(graphics, x, y, w, h, palette);
    }

    protected void drawPanel(GuiGraphics graphics, int x, int y, int w, int h, UiPalette palette) {
        kit().drawPanel(graphics, x, y, w, h, palette);
    }

    protected int renderPanelHeader(GuiGraphics graphics, int x, int y, int w, String title, String subtitle, UiPalette palette) {
        return kit().renderPanelHeader(graphics, x, y, w, title, subtitle, palette);
    }

    protected void drawRow(GuiGraphics graphics, int x, int y, int w, int h, boolean selected, boolean hovered, UiPalette palette) {
        kit().drawRow(graphics, x, y, w, h, selected, hovered, palette);
    }

    protected void drawButton(GuiGraphics graphics, int x, int y, int w, int h, boolean enabled, boolean hovered, String text, UiPalette palette) {
        kit().drawButton(graphics, x, y, w, h, enabled, hovered, text, palette);
    }

    protected void drawStatusPill(GuiGraphics graphics, int x, int y, int w, int h, String text, int fillColor, int borderColor, int textColor) {
        kit().drawStatusPill(graphics, x, y, w, h, text, fillColor, borderColor, textColor);
    }

    protected void drawSearchFieldFrame(GuiGraphics graphics, int x, int y, int w, int h, UiPalette palette) {
        kit().drawSearchFieldFrame(graphics, x, y, w, h, palette);
    }

    protected void drawProgressBar(GuiGraphics graphics, int x, int y, int w, int h, float ratio, int fillColor, UiPalette palette) {
        kit().drawProgressBar(graphics, x, y, w, h, ratio, fillColor, palette);
    }

    protected void drawScrollBar(GuiGraphics graphics, int x, int y, int height, int total, int visible, int startIndex, UiPalette palette) {
        kit().drawScrollBar(graphics, x, y, height, total, visible, startIndex, palette);
    }

    protected void renderSearchFieldHint(GuiGraphics graphics, EditBox field, String hint, int maxWidth, UiPalette palette) {
        // The hint shows only when a field exists, is not focused and holds no text. It is drawn 4
        // pixels right and 2 pixels down from the field origin to line up with typed text.
        if (field == null || field.isFocused() || !field.getValue().isEmpty()) {
            return;
        }
        graphics.drawString(this.font, truncateToWidth(hint, maxWidth), field.getX() + 4, field.getY() + 2, palette.textMuted(), false);
    }

    protected void drawRightAlignedString(GuiGraphics graphics, Font font, String text, int rightX, int y, int color) {
        // Right alignment subtracts the measured text width from rightX, so the text ends at
        // rightX.
        graphics.drawString(font, text, rightX - font.width(text), y, color, false);
    }

    protected String truncateToWidth(String text, int maxWidth) {
        return kit().truncateToWidth(text, maxWidth);
    }

    protected List<String> wrapPlainText(String text, int width) {
        return kit().wrapPlainText(text, width);
    }

    protected boolean isMouseOverRect(double mouseX, double mouseY, int x, int y, int w, int h) {
        // The test is half-open: a rect at x 10 with width 20 covers 10 to 29, and the right and
        // bottom edges are outside.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    protected void clickSound() {
        // Plays the standard UI click at normal pitch through the client sound manager.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * These are static so the nested UiPalette record can call them without a screen instance.
     */
    protected static int withFixedAlpha(int color, int alpha) {
        return NightmareFrameKit.withFixedAlpha(color, alpha);
    }

    protected static int mixOpaque(int from, int to, float percent) {
        return NightmareFrameKit.mixOpaque(from, to, percent);
    }

    /**
     * Ten base colours. The methods below compute each derived shade on every call, without
     * caching.
     */
    protected record UiPalette(
            int shadowTint,
            int edgeColor,
            int accentColor,
            int supportColor,
            int textMain,
            int textMuted,
            int textDim,
            int positiveColor,
            int negativeColor,
            int warningColor
    ) {
        int pageBackground() {
            return mixOpaque(0xFF04060B, shadowTint, 0.24F);
        }

        int backdropStripe() {
            return withFixedAlpha(mixOpaque(accentColor, supportColor, 0.45F), 24);
        }

        int glowA() {
            return withFixedAlpha(accentColor, 24);
        }

        int glowB() {
            return withFixedAlpha(edgeColor, 20);
        }

        int glowC() {
            return withFixedAlpha(supportColor, 16);
        }

        int frameOuter() {
            return mixOpaque(0xFF0B1018, shadowTint, 0.18F);
        }

        int frameInner() {
            return mixOpaque(0xFF121A25, shadowTint, 0.24F);
        }

        int frameDeep() {
            return mixOpaque(0xFF1A2432, shadowTint, 0.30F);
        }

        int panel() {
            return withFixedAlpha(mixOpaque(0xFF080C13, shadowTint, 0.14F), 236);
        }

        int panelInner() {
            return withFixedAlpha(mixOpaque(0xFF101725, shadowTint, 0.18F), 240);
        }

        int panelDeep() {
            return withFixedAlpha(mixOpaque(0xFF151E30, shadowTint, 0.20F), 246);
        }

        int panelBanner() {
            return withFixedAlpha(mixOpaque(accentColor, 0xFF101624, 0.78F), 192);
        }

        /**
         * rowIdle and buttonBase build on panelDeep, while rowHover and rowSelected build on
         * panelInner. Changing those panel shades therefore changes the row and button colours
         * too.
         */
        int rowIdle() {
            return withFixedAlpha(mixOpaque(0xFF0A1019, panelDeep(), 0.25F), 224);
        }

        int rowHover() {
            return withFixedAlpha(mixOpaque(accentColor, panelInner(), 0.82F), 232);
        }

        int rowSelected() {
            return withFixedAlpha(mixOpaque(edgeColor, panelInner(), 0.70F), 240);
        }

        int buttonBase() {
            return withFixedAlpha(mixOpaque(accentColor, panelDeep(), 0.86F), 212);
        }

        int buttonHover() {
            return withFixedAlpha(mixOpaque(edgeColor, accentColor, 0.54F), 232);
        }

        int buttonDisabled() {
            // buttonDisabled, scrollTrack and statBack are fixed ARGB values that ignore the
            // palette's base colours.
            return 0x8A353A45;
        }

        int searchFrame() {
            return withFixedAlpha(mixOpaque(panelDeep(), 0xFF05070C, 0.30F), 248);
        }

        int divider() {
            return withFixedAlpha(edgeColor, 136);
        }

        int secondaryDivider() {
            return withFixedAlpha(supportColor, 112);
        }

        int scrollTrack() {
            return 0xB0141823;
        }

        int statBack() {
            return 0xA010141D;
        }
    }
}
