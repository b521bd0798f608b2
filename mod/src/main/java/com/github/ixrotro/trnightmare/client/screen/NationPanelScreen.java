/*
 * Turns a block panel's NBT into a paged book screen. The constructor parses the Title, Lines and
 * Buttons tags into components up front. init centres the book, calls layout to wrap everything
 * into fixed-height rows and deal them onto pages, then adds the two page-turn buttons. Each
 * render draws only the current page and rebuilds the clickable boxes for its button rows, which
 * mouseClicked tests to send that row's action, text and block position to the server. The page
 * index is shared by open, layout, turn and render, and layout clamps it into the page range.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.network.play2server.NationPanelActionPayload;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Renders a block's NBT-described control panel as a paged book.
 *
 * <p>The tag carries a title, text lines and buttons; this class lays them out across pages
 * that turn with the page buttons, the arrow and page keys or the scroll wheel. Clicking a
 * button row sends its action to the server.
 */
public class NationPanelScreen extends Screen {

    /**
     * Book size in GUI pixels. PAD is the side margin, TOP is the y offset where rows start and
     * FOOTER is the strip kept free for the page buttons and page number, so each page holds 208 -
     * 34 - 26 = 148 pixels of rows.
     */
    private static final int W = 236;
    private static final int H = 208;
    private static final int PAD = 14;
    private static final int TOP = 34;
    private static final int FOOTER = 26;

    private static final int COVER = 0xFF1E2A44;
    private static final int COVER_EDGE = 0xFF0C1222;
    private static final int TRIM = 0xFFC9A15A;
    private static final int PAGE = 0xFFF3E7C9;
    private static final int PAGE_SHADE = 0xFFE4D3AE;
    private static final int INK = 0xFF2E2416;
    private static final int INK_DIM = 0xFF76664C;
    private static final int TITLE = 0xFF233A66;
    private static final int LINK_HOVER = 0xFFB0421F;

    private final CompoundTag data;
    private final BlockPos pos;
    private final Component heading;
    /**
     * Filled once by the constructor. labels, actions and texts are parallel lists indexed by
     * button.
     */
    private final List<Component> lines = new ArrayList<>();
    private final List<Component> labels = new ArrayList<>();
    private final List<Integer> actions = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    /**
     * pages is rebuilt by layout. boxes is cleared and refilled on every render, so clicks are
     * tested against the button rows drawn last.
     */
    private final List<List<Row>> pages = new ArrayList<>();
    private final List<Box> boxes = new ArrayList<>();

    private int page;
    private int left;
    private int top;
    @Nullable private PageButton next;
    @Nullable private PageButton prev;

    public NationPanelScreen(CompoundTag data) {
        super(Component.translatable("trnightmare.nation.panel.screen"));
        this.data = data;
        // Pos is a packed block position, and open compares it to decide whether to keep the page.
        this.pos = BlockPos.of(data.getLong("Pos"));
        // With no client level there are no registries, and parse then returns empty components,
        // so the title, lines and labels come out blank.
        HolderLookup.Provider registries = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.registryAccess();
        this.heading = parse(data.getString("Title"), registries);
        ListTag lineTags = data.getList("Lines", Tag.TAG_STRING);
        for (int i = 0; i < lineTags.size(); i++) this.lines.add(parse(lineTags.getString(i), registries));
        ListTag buttons = data.getList("Buttons", Tag.TAG_COMPOUND);
        for (int i = 0; i < buttons.size(); i++) {
            CompoundTag b = buttons.getCompound(i);
            this.labels.add(parse(b.getString("Label"), registries));
            // A missing Action or Text key reads as 0 or an empty string through the tag getters.
            this.actions.add(b.getInt("Action"));
            this.texts.add(b.getString("Text"));
        }
    }

    /**
     * Creates the panel and switches to it.
     *
     * <p>The current page is carried over when a panel is refreshed for the same block, so the
     * player stays on the page they were reading. A panel for a different block, or with no
     * panel open at all, starts on the first page.
     */
    public static void open(CompoundTag nbt) {
        Minecraft mc = Minecraft.getInstance();
        // This is read before the new screen is built, because setScreen replaces mc.screen. If
        // the refreshed panel has fewer pages, layout clamps the kept index when init runs.
        int keepPage = mc.screen instanceof NationPanelScreen current
                && current.pos.equals(BlockPos.of(nbt.getLong("Pos"))) ? current.page : 0;
        NationPanelScreen screen = new NationPanelScreen(nbt);
        screen.page = keepPage;
        mc.setScreen(screen);
    }

    private static Component parse(String json, @Nullable HolderLookup.Provider registries) {
        // Null or empty JSON, or no registries, gives an empty component rather than an exception.
        if (json == null || json.isEmpty() || registries == null) return Component.empty();
        try {
            Component parsed = Component.Serializer.fromJson(json, registries);
            return parsed == null ? Component.empty() : parsed;
        } catch (RuntimeException e) {
            // A malformed fragment must not leave the panel unusable; show it raw instead.
            return Component.literal(json);
        }
    }

    @Override
    protected void init() {
        // Centres the book. init runs again on resize, which lays out the pages again and
        // re-clamps the current page.
        this.left = (this.width - W) / 2;
        this.top = (this.height - H) / 2;
        // layout must run before updateButtons, which reads the page count to decide which arrows
        // show.
        layout();
        // The buttons sit 22 pixels above the bottom edge, inside the FOOTER strip.
        int by = this.top + H - 22;
        this.prev = this.addRenderableWidget(new PageButton(this.left + 16, by, false, b -> turn(-1), true));
        this.next = this.addRenderableWidget(new PageButton(this.left + W - 39, by, true, b -> turn(1), true));
        updateButtons();
    }

    /** Wraps every line and button into fixed-height rows, then deals the rows onto pages. */
    private void layout() {
        this.pages.clear();
        // The body is 208 pixels wide. Button rows wrap at 4 fewer to leave room for the indent
        // they are drawn with.
        int bodyWidth = W - PAD * 2;
        int capacity = H - TOP - FOOTER;
        List<Row> page = new ArrayList<>();
        int used = 0;

        List<Row> rows = new ArrayList<>();
        for (Component line : this.lines) {
            for (FormattedCharSequence seq : this.font.split(line, bodyWidth)) {
                rows.add(new Row(seq, -1, "", false));
            }
            // A null-text row is a 3-pixel gap after each source line, separating paragraphs.
            rows.add(new Row(null, -1, "", false));
        }
        for (int i = 0; i < this.labels.size(); i++) {
            for (FormattedCharSequence seq : this.font.split(Component.literal("> ").append(this.labels.get(i)), bodyWidth - 4)) {
                rows.add(new Row(seq, this.actions.get(i), this.texts.get(i), true));
            }
        }

        for (Row row : rows) {
            // These costs must match the y advances in render: 3 for a gap, 11 for a button row, 9
            // for text. For example, 16 text rows use 144 of the 148 pixels, so a 17th would need
            // 153 and starts a new page.
            int cost = row.text() == null ? 3 : row.link() ? 11 : 9;
            // The non-empty check lets a row taller than the whole capacity still land on an empty
            // page instead of pushing an empty page first.
            if (used + cost > capacity && !page.isEmpty()) {
                this.pages.add(page);
                page = new ArrayList<>();
                used = 0;
                if (row.text() == null) continue; // a page never opens on a blank gap
            }
            page.add(row);
            used += cost;
        }
        // The last page is always added, even when empty, so pages is never empty and the clamp's
        // upper bound is at least 0.
        this.pages.add(page);
        this.page = Mth.clamp(this.page, 0, this.pages.size() - 1);
    }

    private void turn(int delta) {
        // Clamping makes turning past either end a no-op, and the early return then skips the
        // button refresh.
        int target = Mth.clamp(this.page + delta, 0, this.pages.size() - 1);
        if (target == this.page) return;
        this.page = target;
        updateButtons();
    }

    private void updateButtons() {
        // The arrows hide at the ends: prev on the first page, next on the last.
        if (this.prev != null) this.prev.visible = this.page > 0;
        if (this.next != null) this.next.visible = this.page < this.pages.size() - 1;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The fills are layered from the outside in, each painting over the last: dark edge,
        // cover, gold trim rules above and below, a shaded underlay, then the page itself.
        super.renderBackground(g, mouseX, mouseY, partial);
        int l = this.left;
        int t = this.top;
        g.fill(l - 6, t - 6, l + W + 6, t + H + 6, COVER_EDGE);
        g.fill(l - 4, t - 4, l + W + 4, t + H + 4, COVER);
        g.fill(l - 2, t - 2, l + W + 2, t - 1, TRIM);
        g.fill(l - 2, t + H + 1, l + W + 2, t + H + 2, TRIM);
        g.fill(l + 2, t + 3, l + W - 2, t + H - 3, PAGE_SHADE);
        g.fill(l + 4, t + 2, l + W - 4, t + H - 4, PAGE);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // super.render draws the background and the page buttons before the text goes on top.
        super.render(g, mouseX, mouseY, partial);
        this.boxes.clear();
        int cx = this.left + PAD;
        int bodyWidth = W - PAD * 2;
        int y = this.top + 10;

        PoseStack pose = g.pose();
        // The heading wraps at bodyWidth / 1.2 (173 pixels), so each line still fits the 208-pixel
        // body after the 1.2 scale. Each line is centred by its scaled width and drawn at the
        // origin inside its own pushed pose.
        List<FormattedCharSequence> heading = this.font.split(this.heading, (int) (bodyWidth / 1.2F));
        for (FormattedCharSequence line : heading) {
            pose.pushPose();
            float drawWidth = this.font.width(line) * 1.2F;
            pose.translate(cx + (bodyWidth - drawWidth) / 2, y, 0);
            pose.scale(1.2F, 1.2F, 1.0F);
            g.drawString(this.font, line, 0, 0, TITLE, false);
            pose.popPose();
            // Heading lines advance 12 pixels each, but the body below always starts at TOP
            // regardless of how many heading lines there were.
            y += 12;
        }
        // A gold rule 6 pixels above where the rows start.
        g.fill(cx + 8, this.top + TOP - 6, cx + bodyWidth - 8, this.top + TOP - 5, TRIM);

        y = this.top + TOP;
        if (!this.pages.isEmpty()) {
            for (Row row : this.pages.get(this.page)) {
                if (row.text() == null) {
                    y += 3;
                    continue;
                }
                if (row.link()) {
                    int w = this.font.width(row.text());
                    // The hover and click area runs from cx, left of the 4-pixel indent, to the
                    // end of the text plus the indent. It is 10 pixels tall within the 11-pixel
                    // row.
                    boolean hovered = mouseX >= cx && mouseX <= cx + w + 4 && mouseY >= y && mouseY < y + 10;
                    g.drawString(this.font, row.text(), cx + 4, y, hovered ? LINK_HOVER : INK, false);
                    // Only button rows get boxes, so text and gap rows, whose action is -1, are
                    // never sent.
                    this.boxes.add(new Box(cx, y, cx + w + 4, y + 10, row));
                    y += 11;
                } else {
                    g.drawString(this.font, row.text(), cx, y, INK, false);
                    y += 9;
                }
            }
        }

        // Shows a 1-based page index over the total, such as "2 / 3". The max keeps the total at
        // least 1.
        Component number = Component.literal((this.page + 1) + " / " + Math.max(1, this.pages.size()));
        g.drawString(this.font, number, this.left + W / 2 - this.font.width(number) / 2, this.top + H - 18, INK_DIM, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (Box box : this.boxes) {
            if (mouseX >= box.x0() && mouseX <= box.x1() && mouseY >= box.y0() && mouseY < box.y1()) {
                // The first matching box wins. The click is consumed and the page-turn sound plays
                // as feedback.
                PacketDistributor.sendToServer(new NationPanelActionPayload(box.row().action(), box.row().payload(), this.pos));
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Left or Page Up turns back and Right or Page Down turns forward. Other keys go to super,
        // so Escape still closes the screen.
        if (keyCode == InputConstants.KEY_LEFT || keyCode == InputConstants.KEY_PAGEUP) {
            turn(-1);
            return true;
        }
        if (keyCode == InputConstants.KEY_RIGHT || keyCode == InputConstants.KEY_PAGEDOWN) {
            turn(1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up (positive) turns back one page per event, whatever the delta's size. The
        // event is always consumed, even on the first or last page.
        if (scrollY != 0) turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    /**
     * For text and gap rows, action is -1 and payload is empty. For a button row, payload carries
     * that button's Text tag.
     */
    private record Row(@org.jetbrains.annotations.Nullable FormattedCharSequence text, int action, String payload, boolean link) {} // text == null: a blank gap
    /**
     * Screen-space hit rectangle of a drawn button row. x0, x1 and y0 are inclusive and y1 is
     * exclusive, as tested in render and mouseClicked.
     */
    private record Box(int x0, int y0, int x1, int y1, Row row) {}
}
