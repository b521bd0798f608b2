/*
 * Client screen for the Gilgamesh storehouse menu. It draws a fixed 324x228 gold-toned frame with
 * a storage panel, a player inventory panel and a detail panel, plus kind tabs and an optional
 * pager. All state is read from the menu on every frame. A click on a tab or pager button first
 * runs the menu's clickMenuButton locally and, only if that returns true, sends the same button id
 * to the server (0 previous, 1 next, 10 plus the tab index). Tab geometry is worked out the same
 * way in renderTooltip, mouseClicked and drawTabs, so the three copies must change together.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshStorehouseHelper;
import com.github.ixrotro.trnightmare.menu.GilgameshStorehouseMenu;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public class GilgameshStorehouseScreen extends AbstractNightmareFrameScreen<GilgameshStorehouseMenu>
        implements GuiScaleFit.Sized {
    /**
     * Ten fully opaque ARGB colours, passed in the order the UiPalette constructor expects; the
     * draw code reads them back through its accessors, such as textMain, edgeColor and
     * accentColor.
     */
    private static final UiPalette PALETTE = new UiPalette(
            0xFF180F05, 0xFFF2C768, 0xFFD9992A, 0xFF7B4B18, 0xFFFFF1C9,
            0xFFDCC38A, 0xFF8D7449, 0xFF9DCC70, 0xFFD86D52, 0xFFF3C75B
    );
    /**
     * The fixed frame size, also reported to GuiScaleFit through fitWidth and fitHeight.
     */
    private static final int WIDTH = 324;
    private static final int HEIGHT = 228;

    /**
     * Panel offsets are relative to leftPos and topPos. The storage and detail panels span x
     * 12..194 and 202..312, which leaves a gap where drawGateOrnaments draws its vertical divider.
     */
    private static final int STORAGE_PANEL_X = 12;
    private static final int STORAGE_PANEL_Y = 48;
    private static final int STORAGE_PANEL_W = 182;
    private static final int STORAGE_PANEL_H = 88;

    private static final int INVENTORY_PANEL_X = 12;
    private static final int INVENTORY_PANEL_Y = 140;
    private static final int INVENTORY_PANEL_W = 182;
    private static final int INVENTORY_PANEL_H = 86;

    private static final int DETAIL_PANEL_X = 202;
    private static final int DETAIL_PANEL_Y = 48;
    private static final int DETAIL_PANEL_W = 110;
    private static final int DETAIL_PANEL_H = 178;

    private static final int TAB_X = 16;
    private static final int TAB_Y = 22;
    private static final int TAB_H = 15;
    /**
     * The page buttons sit at y 118..134, below the third storage row (which ends at y 110) and
     * still inside the storage panel (y 48..136).
     */
    private static final int PREV_X = 18;
    private static final int NEXT_X = 140;
    private static final int PAGE_Y = 118;
    private static final int PAGE_W = 46;
    private static final int PAGE_H = 16;

    /**
     * Sets the size before the parent's init runs, so centering can use it from the first layout.
     */
    public GilgameshStorehouseScreen(GilgameshStorehouseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = WIDTH;
        this.imageHeight = HEIGHT;
    }

    @Override
    protected void init() {
        // The size is set again after super.init so the fixed values override anything the parent
        // set there. Centering then uses integer division, e.g. a screen width of 427 gives
        // leftPos (427 - 324) / 2 = 51.
        super.init();
        this.imageWidth = WIDTH;
        this.imageHeight = HEIGHT;
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip is drawn after super.render so it layers above the background, slots and
        // items.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(net.minecraft.client.gui.GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The animation clock is the player's tick count plus the partial tick. With no player it
        // falls back to partialTick alone, which keeps the backdrop almost still.
        float time = this.minecraft != null && this.minecraft.player != null
                ? this.minecraft.player.tickCount + partialTick
                : partialTick;

        // Draw order matters: each later call paints over the earlier ones, so panels sit on the
        // frame and the slots, tabs and text sit on the panels.
        renderBackdrop(graphics, time, PALETTE, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        drawFrame(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, PALETTE);

        drawPanel(graphics, this.leftPos + STORAGE_PANEL_X, this.topPos + STORAGE_PANEL_Y, STORAGE_PANEL_W, STORAGE_PANEL_H, PALETTE);
        drawPanel(graphics, this.leftPos + INVENTORY_PANEL_X, this.topPos + INVENTORY_PANEL_Y, INVENTORY_PANEL_W, INVENTORY_PANEL_H, PALETTE);
        drawPanel(graphics, this.leftPos + DETAIL_PANEL_X, this.topPos + DETAIL_PANEL_Y, DETAIL_PANEL_W, DETAIL_PANEL_H, PALETTE);

        drawGateOrnaments(graphics);
        drawStorageSlots(graphics);
        drawInventorySlots(graphics);
        drawTabs(graphics, mouseX, mouseY);
        if (this.shouldShowPager()) {
            drawPageButtons(graphics, mouseX, mouseY);
        }
        drawTitles(graphics);
        drawDetails(graphics);
    }

    @Override
    protected void renderTooltip(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY) {
        // Item tooltips come from the parent first. The pager and tab tooltips below use the same
        // hit rectangles and enabled tests as mouseClicked, and the first match returns.
        super.renderTooltip(graphics, mouseX, mouseY);
        if (this.shouldShowPager() && isMouseOverRect(mouseX, mouseY, this.leftPos + PREV_X, this.topPos + PAGE_Y, PAGE_W, PAGE_H) && this.menu.getPage() > 0) {
            graphics.renderTooltip(this.font, Component.translatable("gui.previous"), mouseX, mouseY);
            return;
        }
        if (this.shouldShowPager() && isMouseOverRect(mouseX, mouseY, this.leftPos + NEXT_X, this.topPos + PAGE_Y, PAGE_W, PAGE_H)
                && this.menu.getPage() < this.menu.getPageCount() - 1) {
            graphics.renderTooltip(this.font, Component.translatable("gui.next"), mouseX, mouseY);
            return;
        }
        if (!this.menu.isMelammuOpen()) {
            GilgameshStorehouseHelper.Kind[] kinds = this.menu.getKinds();
            int gap = 4;
            // Tabs share the 174 px inner width minus 4 px gaps and are at least 36 px wide.
            // Max(1, ...) avoids division by zero when there are no kinds. With three kinds: (182
            // - 8 - 4 * 2) / 3 = 55, giving tab x offsets 16, 75 and 134.
            int tabWidth = Math.max(36, (STORAGE_PANEL_W - 8 - gap * Math.max(0, kinds.length - 1)) / Math.max(1, kinds.length));
            for (int i = 0; i < kinds.length; i++) {
                int x = this.leftPos + TAB_X + i * (tabWidth + gap);
                int y = this.topPos + TAB_Y;
                if (isMouseOverRect(mouseX, mouseY, x, y, tabWidth, TAB_H)) {
                    graphics.renderTooltip(this.font, this.menu.getKindTooltip(kinds[i]), mouseX, mouseY);
                    return;
                }
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // With no game mode there is no connection to send button clicks through, so the click is
        // not consumed.
        if (this.minecraft == null || this.minecraft.gameMode == null) {
            return false;
        }
        // The short-circuit order makes clickMenuButton run only after the hit test and the page
        // bound pass. If it returns false, the click falls through to the next test and finally to
        // the parent's slot handling.
        if (this.shouldShowPager()
                && isMouseOverRect(mouseX, mouseY, this.leftPos + PREV_X, this.topPos + PAGE_Y, PAGE_W, PAGE_H)
                && this.menu.getPage() > 0
                && this.menu.clickMenuButton(this.minecraft.player, 0)) {
            clickSound();
            // Sends the same id to the server so that both sides apply the page change.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
            return true;
        }
        if (this.shouldShowPager()
                && isMouseOverRect(mouseX, mouseY, this.leftPos + NEXT_X, this.topPos + PAGE_Y, PAGE_W, PAGE_H)
                && this.menu.getPage() < this.menu.getPageCount() - 1
                && this.menu.clickMenuButton(this.minecraft.player, 1)) {
            clickSound();
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1);
            return true;
        }
        // Tabs are clickable only while Melammu is closed; drawTabs then shows a single
        // non-interactive tab.
        if (!this.menu.isMelammuOpen()) {
            GilgameshStorehouseHelper.Kind[] kinds = this.menu.getKinds();
            int gap = 4;
            int tabWidth = Math.max(36, (STORAGE_PANEL_W - 8 - gap * Math.max(0, kinds.length - 1)) / Math.max(1, kinds.length));
            for (int i = 0; i < kinds.length; i++) {
                int x = this.leftPos + TAB_X + i * (tabWidth + gap);
                int y = this.topPos + TAB_Y;
                // Tab ids start at 10 so they cannot collide with the pager ids 0 and 1; the third
                // tab sends 12.
                int buttonId = 10 + i;
                if (isMouseOverRect(mouseX, mouseY, x, y, tabWidth, TAB_H) && this.menu.clickMenuButton(this.minecraft.player, buttonId)) {
                    clickSound();
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
                    return true;
                }
            }
        }
        // The mouse button is not checked above, so any button can trigger a tab or page click; it
        // is only passed on here.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void drawTitles(net.minecraft.client.gui.GuiGraphics graphics) {
        // The title is cut to 240 px (324 - 84) and centred on the frame's middle column.
        String titleText = truncateToWidth(this.title.getString(), this.imageWidth - 84);
        graphics.drawCenteredString(this.font, Component.literal(titleText), this.leftPos + this.imageWidth / 2, this.topPos + 11, PALETTE.textMain());
    }

    private void drawDetails(net.minecraft.client.gui.GuiGraphics graphics) {
        int panelX = this.leftPos + DETAIL_PANEL_X;
        int panelY = this.topPos + DETAIL_PANEL_Y;
        // The header returns panelY + 34, the first free row below its divider; the two icons sit
        // 2 px under it, one at each side.
        int contentY = drawDetailHeader(graphics, panelX, panelY);
        graphics.renderItem(new ItemStack((ItemLike) NightmareTools.GILGAMESH_EA.get()), panelX + 10, contentY + 2);
        graphics.renderItem(kindIcon(), panelX + DETAIL_PANEL_W - 26, contentY + 2);

        List<String> summaryLines = new ArrayList<>();
        // Each text block is wrapped to the panel's inner 90 px (110 - 20).
        summaryLines.addAll(wrapPlainText(Component.translatable("trnightmare.menu.gilgamesh.storehouse.capacity",
                this.menu.getFilledSlots(), this.menu.getSpatialContainerSize()).getString(), DETAIL_PANEL_W - 20));
        summaryLines.addAll(wrapPlainText(Component.translatable("trnightmare.menu.gilgamesh.storehouse.kind",
                this.menu.getCurrentKindLabel()).getString(), DETAIL_PANEL_W - 20));
        summaryLines.addAll(wrapPlainText(Component.translatable("trnightmare.menu.gilgamesh.storehouse.accepts",
                this.menu.getAcceptedItemsLabel()).getString(), DETAIL_PANEL_W - 20));
        List<String> hintLines = wrapPlainText(this.menu.getInfoHint().getString(), DETAIL_PANEL_W - 20);

        // Summary text starts at panelY + 58. A line is drawn before the limit is checked, so with
        // the 10 px step at most ten lines fit: after ten, textY is panelY + 158, which is over
        // panelY + 154.
        int textY = contentY + 24;
        for (String line : summaryLines) {
            graphics.drawString(this.font, truncateToWidth(line, DETAIL_PANEL_W - 20), panelX + 10, textY, PALETTE.textMain(), false);
            textY += 10;
            if (textY > panelY + DETAIL_PANEL_H - 24) {
                break;
            }
        }
        // The hint block starts 6 px below the summary and may run 12 px lower, to panelY + 166,
        // before it stops.
        textY += 6;
        for (String line : hintLines) {
            graphics.drawString(this.font, truncateToWidth(line, DETAIL_PANEL_W - 20), panelX + 10, textY, PALETTE.textMuted(), false);
            textY += 10;
            if (textY > panelY + DETAIL_PANEL_H - 12) {
                break;
            }
        }
    }

    private void drawTabs(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY) {
        // While Melammu is open, a single selected tab spanning the full 174 px shows the current
        // kind label, and hover is never shown.
        if (this.menu.isMelammuOpen()) {
            drawTab(graphics, this.leftPos + TAB_X, this.topPos + TAB_Y, STORAGE_PANEL_W - 8, TAB_H, true, false, this.menu.getCurrentKindLabel().getString());
            return;
        }
        GilgameshStorehouseHelper.Kind[] kinds = this.menu.getKinds();
        int gap = 4;
        int tabWidth = Math.max(36, (STORAGE_PANEL_W - 8 - gap * Math.max(0, kinds.length - 1)) / Math.max(1, kinds.length));
        for (int i = 0; i < kinds.length; i++) {
            int x = this.leftPos + TAB_X + i * (tabWidth + gap);
            int y = this.topPos + TAB_Y;
            // Selection is matched by array index, so getKinds order must agree with
            // getCurrentKindIndex.
            boolean selected = i == this.menu.getCurrentKindIndex();
            boolean hovered = isMouseOverRect(mouseX, mouseY, x, y, tabWidth, TAB_H);
            drawTab(graphics, x, y, tabWidth, TAB_H, selected, hovered, this.menu.getTabLabel(kinds[i]).getString());
        }
    }

    private void drawPageButtons(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY) {
        // A hover highlight is shown only on an enabled button, matching the tests that make
        // clicks and tooltips work.
        boolean prevEnabled = this.menu.getPage() > 0;
        boolean nextEnabled = this.menu.getPage() < this.menu.getPageCount() - 1;
        drawButton(graphics, this.leftPos + PREV_X, this.topPos + PAGE_Y, PAGE_W, PAGE_H, prevEnabled,
                prevEnabled && isMouseOverRect(mouseX, mouseY, this.leftPos + PREV_X, this.topPos + PAGE_Y, PAGE_W, PAGE_H),
                "Prev", PALETTE);
        drawButton(graphics, this.leftPos + NEXT_X, this.topPos + PAGE_Y, PAGE_W, PAGE_H, nextEnabled,
                nextEnabled && isMouseOverRect(mouseX, mouseY, this.leftPos + NEXT_X, this.topPos + PAGE_Y, PAGE_W, PAGE_H),
                "Next", PALETTE);
    }

    /**
     * The pager appears once the container has at least 27 slots, the three rows of nine drawn per
     * page. With exactly 27 slots and one page, both buttons show but are disabled.
     */
    private boolean shouldShowPager() {
        return this.menu.getSpatialContainerSize() >= 27;
    }

    private void drawStorageSlots(net.minecraft.client.gui.GuiGraphics graphics) {
        // Slots are counted row-major and every slot index from visible upward is drawn inactive.
        // For example, visible = 20 leaves the first two rows and the first two slots of row three
        // active.
        int visible = this.menu.getVisibleStorageSlots();
        int slot = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = this.leftPos + 18 + col * 18;
                int y = this.topPos + 58 + row * 18;
                drawSlotBackdrop(graphics, x, y, slot < visible);
                slot++;
            }
        }
    }

    /**
     * Three inventory rows at y 148, 166 and 184, then the hotbar at y 206, 4 px below the last
     * row (which ends at y 200).
     */
    private void drawInventorySlots(net.minecraft.client.gui.GuiGraphics graphics) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = this.leftPos + 18 + col * 18;
                int y = this.topPos + 148 + row * 18;
                drawSlotBackdrop(graphics, x, y, true);
            }
        }
        for (int col = 0; col < 9; col++) {
            int x = this.leftPos + 18 + col * 18;
            int y = this.topPos + 206;
            drawSlotBackdrop(graphics, x, y, true);
        }
    }

    private void drawGateOrnaments(net.minecraft.client.gui.GuiGraphics graphics) {
        int x = this.leftPos;
        int y = this.topPos;
        int right = x + this.imageWidth;
        // Five chain links per side at y offsets 52, 68, 84, 100 and 116. The right column at
        // right - 12 mirrors the left one, 6 px in from the edge.
        for (int linkY = y + 52; linkY <= y + 120; linkY += 16) {
            drawChainLink(graphics, x + 6, linkY);
            drawChainLink(graphics, right - 12, linkY);
        }

        // A top rule with seven crests spaced 34 px apart, from x + 42 to x + 246, then the
        // divider between the storage and detail panels at x 196..198.
        graphics.fill(x + 24, y + 8, right - 24, y + 9, withFixedAlpha(PALETTE.edgeColor(), 184));
        for (int i = 0; i < 7; i++) {
            int crestX = x + 42 + i * 34;
            graphics.fill(crestX, y + 8, crestX + 4, y + 12, PALETTE.accentColor());
            graphics.fill(crestX + 1, y + 7, crestX + 3, y + 13, withFixedAlpha(PALETTE.textMain(), 122));
        }
        graphics.fill(x + 196, y + 44, x + 198, y + 222, withFixedAlpha(PALETTE.edgeColor(), 108));
    }

    /**
     * Builds a 6x8 ring: two horizontal bars and two side posts, leaving a 2x4 hollow centre.
     */
    private void drawChainLink(net.minecraft.client.gui.GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 6, y + 2, withFixedAlpha(PALETTE.edgeColor(), 160));
        graphics.fill(x, y + 6, x + 6, y + 8, withFixedAlpha(PALETTE.edgeColor(), 160));
        graphics.fill(x, y + 1, x + 2, y + 7, withFixedAlpha(PALETTE.supportColor(), 150));
        graphics.fill(x + 4, y + 1, x + 6, y + 7, withFixedAlpha(PALETTE.supportColor(), 150));
    }

    private void drawTab(
            net.minecraft.client.gui.GuiGraphics graphics,
            int x,
            int y,
            int w,
            int h,
            boolean selected,
            boolean hovered,
            String text
    ) {
        // Fill priority is selected, then hovered, then idle. A selected tab also gets a bright
        // top and bottom border and brighter text.
        int fill = selected ? withFixedAlpha(PALETTE.accentColor(), 196) : hovered ? PALETTE.rowHover() : PALETTE.rowIdle();
        int border = selected ? PALETTE.textMain() : PALETTE.edgeColor();
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.fill(x, y, x + w, y + 1, border);
        graphics.fill(x, y + h - 1, x + w, y + h, border);
        graphics.fill(x, y, x + 1, y + h, PALETTE.supportColor());
        graphics.fill(x + w - 1, y, x + w, y + h, PALETTE.supportColor());
        // The label is cut to the tab width minus 10 px so it keeps about 5 px of margin on each
        // side.
        graphics.drawCenteredString(this.font, Component.literal(truncateToWidth(text, w - 10)), x + w / 2, y + 4, selected ? PALETTE.textMain() : PALETTE.textMuted());
    }

    /**
     * Draws the manifest heading and the current kind label, then a divider, and returns the y
     * just below that divider for the caller's content.
     */
    private int drawDetailHeader(net.minecraft.client.gui.GuiGraphics graphics, int panelX, int panelY) {
        graphics.drawString(this.font, truncateToWidth(Component.translatable("trnightmare.menu.gilgamesh.storehouse.manifest").getString(), DETAIL_PANEL_W - 20), panelX + 10, panelY + 8, PALETTE.textMain(), false);
        graphics.drawString(this.font, truncateToWidth(this.menu.getCurrentKindLabel().getString(), DETAIL_PANEL_W - 20), panelX + 10, panelY + 18, PALETTE.textMuted(), false);
        graphics.fill(panelX + 8, panelY + 30, panelX + DETAIL_PANEL_W - 8, panelY + 31, withFixedAlpha(PALETTE.edgeColor(), 112));
        return panelY + 34;
    }

    /**
     * x and y mark the 16x16 item area. The outer fill reaches 1 px beyond it to form an 18x18
     * frame, and inactive slots use weaker alphas so they read as locked.
     */
    private void drawSlotBackdrop(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, boolean active) {
        int outer = active ? PALETTE.searchFrame() : withFixedAlpha(PALETTE.textDim(), 52);
        int inner = active ? withFixedAlpha(PALETTE.supportColor(), 56) : withFixedAlpha(PALETTE.shadowTint(), 112);
        graphics.fill(x - 1, y - 1, x + 17, y + 17, outer);
        graphics.fill(x, y, x + 16, y + 16, inner);
        graphics.fill(x, y, x + 16, y + 1, withFixedAlpha(PALETTE.edgeColor(), active ? 144 : 60));
        graphics.fill(x, y + 15, x + 16, y + 16, withFixedAlpha(PALETTE.edgeColor(), active ? 144 : 60));
    }

    private ItemStack kindIcon() {
        // Melammu overrides the kind, always showing a nether star.
        if (this.menu.isMelammuOpen()) {
            return new ItemStack(Items.NETHER_STAR);
        }
        // With no default case, this switch compiles only while its three cases cover every Kind
        // constant, so a new kind needs a case here.
        return switch (this.menu.getKind()) {
            case WEAPONS -> new ItemStack(Items.GOLDEN_SWORD);
            case SHIELDS -> new ItemStack(Items.SHIELD);
            case STAFFS -> new ItemStack(Items.BLAZE_ROD);
        };
    }

    /**
     * Both fit methods return the fixed frame size for GuiScaleFit scaling, matching the values
     * set in init.
     */
    @Override
    public int fitWidth() {
        return WIDTH;
    }

    @Override
    public int fitHeight() {
        return HEIGHT;
    }
}
