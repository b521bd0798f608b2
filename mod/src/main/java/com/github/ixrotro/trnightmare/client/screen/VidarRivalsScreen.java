/*
 * Lists rivals from an open packet in a scrollable, non-pausing panel and sends the player's
 * choice to the server. init sizes the panel for up to eight rows and gives each visible row a
 * locate button, plus a teleport button when the teleport flag is set, with both disabled for
 * offline entries. Scrolling changes the offset and reruns init so the buttons follow the shifted
 * rows, while render draws names and stats from the same offset. Picking a button sends the row's
 * id with the teleport choice and closes the screen.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.VidarRivalsOpenPacket;
import com.github.ixrotro.trnightmare.network.play2server.VidarRivalPickPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists Vidar rivals with a per-row "locate" button and, when allowed, a "teleport" button.
 * Buttons are only active for online rivals.
 */
public class VidarRivalsScreen extends Screen {

    private static final int ROWS = 8;
    private static final int ROW_H = 24;
    private static final int PADDING = 10;
    private static final int HEADER_H = 30;
    private static final int NAME_W = 190;
    private static final int BUTTON_W = 70;

    /**
     * Rivals in the order received; only indexes offset to offset+7 are shown at once.
     */
    private final List<VidarRivalsOpenPacket.Entry> entries;
    private final boolean teleport;
    /**
     * Index of the first shown entry, kept between 0 and size - ROWS by mouseScrolled.
     */
    private int offset;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;

    /**
     * Private; callers go through open, which also shows the screen.
     */
    private VidarRivalsScreen(List<VidarRivalsOpenPacket.Entry> entries, boolean teleport) {
        super(Component.translatable("trnightmare.vidar.view.title"));
        this.entries = entries;
        this.teleport = teleport;
    }

    public static void open(List<VidarRivalsOpenPacket.Entry> entries, boolean teleport) {
        Minecraft.getInstance().setScreen(new VidarRivalsScreen(entries, teleport));
    }

    @Override
    protected void init() {
        // Cleared first because mouseScrolled calls init again, and without this old buttons would
        // pile up.
        this.clearWidgets();
        int visible = Math.min(ROWS, this.entries.size());
        // Name column, one or two button columns, padding on both sides plus 8: 358 pixels with
        // teleport, 288 without.
        this.panelWidth = NAME_W + BUTTON_W * (this.teleport ? 2 : 1) + PADDING * 2 + 8;
        // Room for at least one row, so the empty message fits: no entries gives 76 pixels and
        // eight or more give 244.
        this.panelHeight = HEADER_H + Math.max(1, visible) * ROW_H + PADDING + 12;
        this.panelLeft = (this.width - this.panelWidth) / 2;
        this.panelTop = (this.height - this.panelHeight) / 2;

        int top = this.panelTop + HEADER_H;
        for (int row = 0; row < visible; row++) {
            int index = row + this.offset;
            // Guards against an offset that would run past the end of the list.
            if (index >= this.entries.size()) {
                break;
            }
            VidarRivalsOpenPacket.Entry entry = this.entries.get(index);
            int x = this.panelLeft + PADDING + NAME_W;
            int y = top + row * ROW_H;

            // The lambda captures this row's entry, so each button picks its own rival.
            Button locate = Button.builder(Component.translatable("trnightmare.vidar.view.locate"),
                            b -> pick(entry, false))
                    .bounds(x, y, BUTTON_W - 4, 20).build();
            // Offline rivals keep their buttons but cannot press them.
            locate.active = entry.online();
            this.addRenderableWidget(locate);

            if (this.teleport) {
                Button go = Button.builder(Component.translatable("trnightmare.vidar.view.teleport"),
                                b -> pick(entry, true))
                        .bounds(x + BUTTON_W, y, BUTTON_W - 4, 20).build();
                go.active = entry.online();
                this.addRenderableWidget(go);
            }
        }
    }

    /**
     * Sends the rival id and whether to teleport, then closes without waiting for a reply.
     */
    private void pick(VidarRivalsOpenPacket.Entry entry, boolean teleport) {
        NightmareNetwork.sendToServer(new VidarRivalPickPacket(entry.id(), teleport));
        this.onClose();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // 12 entries give a maximum offset of 4; each wheel notch moves one row.
        int max = Math.max(0, this.entries.size() - ROWS);
        int next = Math.max(0, Math.min(max, this.offset - (int) Math.signum(scrollY)));
        // init runs only when the offset really changes, so scrolling past either end does not
        // rebuild the buttons.
        if (next != this.offset) {
            this.offset = next;
            // Rebuild the row buttons for the new offset
            this.init();
        }
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world, then draws a rectangle one pixel larger than the panel as its border
        // before filling the panel.
        graphics.fill(0, 0, this.width, this.height, 0x50000000);
        graphics.fill(this.panelLeft - 1, this.panelTop - 1,
                this.panelLeft + this.panelWidth + 1, this.panelTop + this.panelHeight + 1, 0xFF8A1C1C);
        graphics.fill(this.panelLeft, this.panelTop,
                this.panelLeft + this.panelWidth, this.panelTop + this.panelHeight, 0xE0140A0A);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background and buttons first, so the text below lands on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        int cx = this.panelLeft + this.panelWidth / 2;
        graphics.drawCenteredString(this.font, this.title, cx, this.panelTop + 8, 0xFFE8B04A);

        // With no entries, init's loop never runs, so only this message appears.
        if (this.entries.isEmpty()) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("trnightmare.reprisal.list.empty"),
                    cx, this.panelTop + HEADER_H + 6, 0xFF909090);
            return;
        }

        int top = this.panelTop + HEADER_H;
        for (int row = 0; row < Math.min(ROWS, this.entries.size()); row++) {
            int index = row + this.offset;
            if (index >= this.entries.size()) {
                break;
            }
            VidarRivalsOpenPacket.Entry entry = this.entries.get(index);
            int y = top + row * ROW_H;
            // Offline rivals are greyed out, matching their disabled buttons.
            int nameColor = entry.online() ? 0xFFF0E0D0 : 0xFF808080;
            graphics.drawString(this.font, entry.name(), this.panelLeft + PADDING, y + 1, nameColor);
            graphics.drawString(this.font,
                    Component.translatable("trnightmare.vidar.view.row", entry.marks(), entry.losses(),
                            Component.translatable(entry.online() ? "trnightmare.vidar.view.online"
                                    : "trnightmare.vidar.view.offline")),
                    this.panelLeft + PADDING, y + 11, 0xFFB08080);
        }
        // The scroll hint appears only when entries exceed the eight visible rows.
        if (this.entries.size() > ROWS) {
            graphics.drawCenteredString(this.font, Component.translatable("trnightmare.vidar.view.scroll"),
                    cx, this.panelTop + this.panelHeight - 12, 0xFF909090);
        }
    }
}
