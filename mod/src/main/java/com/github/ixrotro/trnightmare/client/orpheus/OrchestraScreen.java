/*
 * Lists the MIDI files of the song folder, seven to a page, as buttons and marks the remembered
 * one; a click hands the name to MidiImport.select, which parses it, sends it to the server and
 * remembers it on success. Every action ends in rebuildWidgets, which reruns init, so the file
 * list and the marked selection are reread from disk each time, while page and notice survive as
 * fields. The footer pages through the files, clears the selection, opens the folder and
 * refreshes.
 */
package com.github.ixrotro.trnightmare.client.orpheus;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The song selector: each MIDI file in the config folder is one
 * button; selecting it parses the file and pushes the score to the
 * server. The footer pages through the files, clears the selection,
 * opens the folder and refreshes the list.
 */
public class OrchestraScreen extends Screen {

    /**
     * Each row is a 20-pixel button plus a 2-pixel gap, so seven rows make the list 154 pixels
     * tall before the footer.
     */
    private static final int ROW = 22;
    private static final int PER_PAGE = 7;
    private static final int WIDTH = 220;

    private List<String> files = List.of();
    private int page;
    private Component notice = Component.empty();

    public OrchestraScreen() {
        super(Component.translatable("trnightmare.screen.orchestra.title"));
    }

    @Override
    protected void init() {
        files = MidiImport.files();
        // Ceiling division with at least one page: 15 files give 3 pages and no files give 1. The
        // clamp pulls a stale page back into range when files vanish, so page 2 with only 7 files
        // left becomes page 0.
        final int pages = Math.max(1, (files.size() + PER_PAGE - 1) / PER_PAGE);
        page = Math.max(0, Math.min(page, pages - 1));

        final int left = (this.width - WIDTH) / 2;
        final int top = top();
        final String selected = MidiImport.selected();

        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < files.size(); i++) {
            final String name = files.get(page * PER_PAGE + i);
            // ellipsize a name that cannot fit, so no glyph crowds the edge
            final String shown = this.font.width(name) > WIDTH - 24
                    ? this.font.plainSubstrByWidth(name, WIDTH - 32) + "..." : name;
            final Component label = Component.literal(
                    name.equals(selected) ? "> " + shown + " <" : shown);
            addRenderableWidget(Button.builder(label, btn -> {
                        final boolean sent = MidiImport.select(name);
                        notice = Component.translatable(sent
                                ? "trnightmare.screen.orchestra.sent"
                                : "trnightmare.screen.orchestra.failed", name);
                        rebuildWidgets();
                    })
                    .bounds(left, top + i * ROW, WIDTH, 20).build());
        }

        // The footer sits 4 pixels below the last row slot even on a short page, so it never
        // moves: its first row is at top + 158 and its second at top + 180.
        final int footer = top + PER_PAGE * ROW + 4;
        final Button prev = addRenderableWidget(Button.builder(Component.literal("<"), btn -> {
            page--;
            rebuildWidgets();
        }).bounds(left, footer, 20, 20).build());
        prev.active = page > 0;
        final Button next = addRenderableWidget(Button.builder(Component.literal(">"), btn -> {
            page++;
            rebuildWidgets();
        }).bounds(left + WIDTH - 20, footer, 20, 20).build());
        next.active = page < pages - 1;

        addRenderableWidget(Button.builder(Component.translatable("trnightmare.screen.orchestra.none"),
                btn -> {
                    MidiImport.clear();
                    notice = Component.translatable("trnightmare.screen.orchestra.cleared");
                    rebuildWidgets();
                }).bounds(left + 24, footer, WIDTH - 48, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("trnightmare.screen.orchestra.folder"),
                btn -> Util.getPlatform().openPath(MidiImport.folder()))
                .bounds(left, footer + 22, 108, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("trnightmare.screen.orchestra.refresh"),
                btn -> rebuildWidgets())
                .bounds(left + 110 + 2, footer + 22, 108, 20).build());
    }

    private int top() {
        // Centres the roughly 210-pixel layout, but never above 34, so the title drawn 22 pixels
        // higher stays on screen.
        return Math.max(34, (this.height - 210) / 2);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        final int top = top();
        graphics.drawCenteredString(this.font, this.title, this.width / 2, top - 22, 0xFF7FE6FF);
        if (files.isEmpty()) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("trnightmare.screen.orchestra.empty"),
                    this.width / 2, top + 20, 0xFFB8C4D8);
        }
        graphics.drawCenteredString(this.font, this.notice, this.width / 2,
                top + PER_PAGE * ROW + 52, 0xFFFFD77A);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
