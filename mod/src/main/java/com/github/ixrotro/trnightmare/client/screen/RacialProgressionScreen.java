/*
 * Renders a client-side progression menu from a server-synced NBT view and sends purchase requests
 * back to the server. onSync decodes the compound into static records (trees, branches, nodes),
 * resource totals and a short-lived notice, then repairs the tree, branch and node selection so it
 * points at data that exists. Because this state is static, it survives the screen being closed
 * and reopened. Each render recomputes the layout, clears and re-registers clickable hotspots
 * while it draws the header, sidebar, pannable canvas and detail panel, and paints at most one
 * tooltip last. Mouse input replays the hotspots from the latest frame and pans a camera offset
 * cached per tree and branch.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.RacialProgressionKeybinds;
import com.github.ixrotro.trnightmare.network.play2server.RacialProgressionActionPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Racial progression screen: lineage trees shown as branch graphs of nodes, with costs,
 * requirements and grants synced from the server. Purchases are sent to the server as
 * {@code RacialProgressionActionPayload}.
 *
 * <p>Everything is drawn from synced data, translatable text and item icons. Nothing hardcodes
 * a stat, a node count or a branch.
 */
public class RacialProgressionScreen extends Screen {

    /**
     * Palette entries are full ARGB with opaque alpha. Several callers strip the alpha with &
     * 0x00FFFFFF and supply their own, for pulsing or fading.
     */
    private static final int STONE_DARK = 0xFF0E0C14; // near-black frame rim
    private static final int STONE = 0xFF18151F; // panel body
    private static final int STONE_LIGHT = 0xFF241F2E; // raised rows
    private static final int STONE_EDGE = 0xFF3C354A; // bevel against surroundings
    private static final int STONE_HI = 0xFF5A5070; // sigil stone, rune mortar
    private static final int TEXT = 0xFFE8E2F2; // warm parchment white
    private static final int MUTED = 0xFF9890AC;
    private static final int FAINT = 0xFF5E5872;
    private static final int GOOD = 0xFF7EE08A;
    private static final int BAD = 0xFFE86A6A;
    private static final int GOLD = 0xFFF0C860; // attainable

    /** Canvas cell spacing, in pixels. */
    private static final int CELL_X = 46;
    /**
     * Vertical counterpart of CELL_X: a node at grid (x, y) sits x * 46 and y * 40 pixels from the
     * pan origin.
     */
    private static final int CELL_Y = 40;

    /**
     * Side length of a node square in pixels. It is also the hit box, and half of it locates the
     * centre where links and grid dots are placed.
     */
    private static final int NODE = 24;

    /**
     * Fixed widths of the left list and the right detail panel; layout subtracts both from the
     * frame width to size the canvas between them.
     */
    private static final int SIDEBAR = 132;
    private static final int DETAIL = 178;

    /** Height of the header band. */
    private static final int HEADER = 32;

    /** How long a server answer stays on the frame edge. */
    private static final long NOTICE_NANOS = 3_000_000_000L;

    /** A piece of synced text: a literal, or a translation key when {@code translate} is set. */
    private record Text(String value, boolean translate) {
        /**
         * Reads the string under key and its translate flag under key plus "_t". Absent entries
         * give an empty string and false, which isEmpty and component treat as blank.
         */
        static Text read(CompoundTag tag, String key) {
            return new Text(tag.getString(key), tag.getBoolean(key + "_t"));
        }

        boolean isEmpty() {
            return value.isBlank();
        }

        /**
         * A blank value yields the caller's fallback as a literal, so callers pass a name derived
         * from an id and every tree, branch and node still gets a label.
         */
        Component component(String fallback) {
            if (value.isBlank()) {
                return Component.literal(fallback);
            }
            return translate ? Component.translatable(value) : Component.literal(value);
        }
    }

    /**
     * Branch ids are matched against Node.branch; color is a full ARGB int taken as-is from the
     * sync tag.
     */
    private record Branch(String id, Text name, int color) {
    }

    /** One decoded grid cell. */
    private record Node(
            String id, String branch, Text name, Text desc, String icon,
            int x, int y, List<CompoundTag> requires, boolean owned, boolean open,
            boolean afford, List<CompoundTag> costs, List<CompoundTag> reqs, List<CompoundTag> grants) {
        /** Owned (3) beats ready (2) beats open (1) beats locked (0). */

        int state() {
            // afford is tested before open, so a node flagged affordable ranks as ready even when
            // open is false.
            return owned ? 3 : afford ? 2 : open ? 1 : 0;
        }
    }

    /**
     * The lookup helpers scan the node list linearly; if ids repeat, node returns the first match.
     */
    private record Tree(String id, Text name, Text desc, String icon, int color, List<Branch> branches,
                        List<Node> nodes) {
        /**
         * Returns null for an unknown or empty id. The detail panel then shows its prompt, and the
         * link drawing skips the link.
         */
        @Nullable Node node(String id) {
            for (Node node : nodes) {
                if (node.id().equals(id)) {
                    return node;
                }
            }
            return null;
        }

        /**
         * Builds a fresh list in sync order on each call; the canvas, the sidebar counts and the
         * pan sizing all call it every frame.
         */
        List<Node> inBranch(String branch) {
            List<Node> out = new ArrayList<>();
            for (Node node : nodes) {
                if (node.branch().equals(branch)) {
                    out.add(node);
                }
            }
            return out;
        }

        /**
         * Counts owned nodes across every branch, for the sidebar's owned/total label.
         */
        int owned() {
            int n = 0;
            for (Node node : nodes) {
                n += node.owned() ? 1 : 0;
            }
            return n;
        }
    }

    // ---- synced state -----------------------------------------------------------------------
    private static Component race = Component.empty();
    /**
     * Resource totals and the level count shown in the header pills, replaced on every sync.
     */
    private static double mp;
    private static double aura;
    private static int levels;
    /**
     * Static, so the decoded view and the selection outlive a closed screen, and the new instance
     * built by onSync reads the same data.
     */
    private static List<Tree> trees = List.of();
    /**
     * Selection ids, where empty means none. read repairs them after each sync, and the sidebar
     * and canvas click actions change them.
     */
    private static String selectedTree = "";
    private static String selectedBranch = "";
    private static String selectedNode = "";
    /**
     * Translation key of the latest server answer, with its success flag and the System.nanoTime
     * stamp that drawNotice ages it against.
     */
    private static String notice = "";
    private static boolean noticeOk;
    private static long noticeAt;

    // ---- frame ------------------------------------------------------------------------------
    private final List<Hotspot> hotspots = new ArrayList<>();
    /**
     * Values are mutable two-element arrays, so the drag and scroll handlers adjust them in place.
     * pan creates entries lazily and nothing removes them.
     */
    private final Map<String, float[]> pans = new HashMap<>(); // canvas pan per tree|branch

    /**
     * Frame and canvas rectangles in screen pixels, recomputed by layout at the start of each
     * render. The input handlers use the values from the most recent frame.
     */
    private int fx;
    private int fy;
    private int fw;
    private int fh;
    private int canvasX;
    private int canvasY;
    private int canvasW;
    private int canvasH;
    /**
     * Set by a click inside the canvas and cleared on any mouse release. panFromX and panFromY
     * hold the last drag position, so each drag event adds only the movement since the previous
     * one.
     */
    private boolean panning;
    private double panFromX;
    private double panFromY;

    /**
     * The single tooltip for this frame. Whichever draw step sets it last wins, and render paints
     * it after everything else.
     */
    private @Nullable List<Component> tooltip;

    public RacialProgressionScreen() {
        super(Component.translatable("trnightmare.racial.title"));
    }

    /** Replace the synced state and, if requested, open the screen. */
    public static void onSync(CompoundTag view, boolean open) {
        // Decoding first means a newly opened screen shows the fresh state on its first frame.
        // With open false, an already open screen picks the data up on its next render, because
        // drawing reads the statics every frame.
        read(view);
        Minecraft mc = Minecraft.getInstance();
        if (open) {
            mc.setScreen(new RacialProgressionScreen());
        }
    }

    private static void read(CompoundTag view) {
        Minecraft mc = Minecraft.getInstance();
        // The race name arrives as component JSON and needs the level's registry access. Without a
        // loaded level it stays null and shows as empty.
        Component parsed = null;
        if (mc.level != null) {
            try {
                parsed = Component.Serializer.fromJson(view.getString("race"), mc.level.registryAccess());
            } catch (RuntimeException ignored) {
                // Malformed JSON: show no race name rather than lose the whole frame.
            }
        }
        race = parsed == null ? Component.empty() : parsed;
        mp = view.getDouble("mp");
        aura = view.getDouble("aura");
        levels = view.getInt("levels");

        // A blank notice leaves the previous notice and its timestamp untouched, so a plain
        // refresh neither restarts nor clears the banner.
        String n = view.getString("notice");
        if (!n.isEmpty()) {
            notice = n;
            noticeOk = view.getBoolean("notice_ok");
            noticeAt = System.nanoTime();
        }

        // Every list is rebuilt from scratch. Missing lists read as empty and missing numbers as
        // zero, so a partial tag gives fewer trees or nodes rather than an exception.
        List<Tree> list = new ArrayList<>();
        ListTag treeTags = view.getList("trees", Tag.TAG_COMPOUND);
        for (int i = 0; i < treeTags.size(); i++) {
            CompoundTag t = treeTags.getCompound(i);
            List<Branch> branches = new ArrayList<>();
            ListTag bt = t.getList("branches", Tag.TAG_COMPOUND);
            for (int b = 0; b < bt.size(); b++) {
                CompoundTag bc = bt.getCompound(b);
                branches.add(new Branch(bc.getString("id"),
                        Text.read(bc, "name"),
                        bc.getInt("color")));
            }
            List<Node> nodes = new ArrayList<>();
            ListTag nt = t.getList("nodes", Tag.TAG_COMPOUND);
            for (int k = 0; k < nt.size(); k++) {
                CompoundTag nc = nt.getCompound(k);
                nodes.add(new Node(nc.getString("id"), nc.getString("branch"),
                        Text.read(nc, "name"), Text.read(nc, "desc"), nc.getString("icon"),
                        nc.getInt("x"), nc.getInt("y"),
                        compounds(nc, "requires"),
                        nc.getBoolean("owned"), nc.getBoolean("open"), nc.getBoolean("afford"),
                        compounds(nc, "costs"), compounds(nc, "reqs"), compounds(nc, "grants")));
            }
            list.add(new Tree(t.getString("id"), Text.read(t, "name"), Text.read(t, "desc"), t.getString("icon"),
                    t.getInt("color"), branches, nodes));
        }
        // Published as an unmodifiable copy that replaces the old trees in one assignment.
        trees = List.copyOf(list);

        // Selection repair runs in three steps. An unknown tree falls back to the first tree with
        // branch and node cleared, an unknown branch falls back to the tree's first branch, and an
        // unknown node to the first node of that branch. If the selected tree vanished from the
        // sync, the result is the first tree, its first branch and that branch's first node. A
        // node that still exists in another branch of the same tree stays selected. With no trees,
        // the old ids are kept but match nothing.
        if (tree() == null && !trees.isEmpty()) {
            selectedTree = trees.get(0).id();
            selectedBranch = "";
            selectedNode = "";
        }
        Tree tree = tree();
        if (tree != null) {
            if (tree.branches().stream().noneMatch(br -> br.id().equals(selectedBranch))) {
                selectedBranch = tree.branches().isEmpty() ? "" : tree.branches().get(0).id();
            }
            if (tree.node(selectedNode) == null) {
                List<Node> inBranch = tree.inBranch(selectedBranch);
                selectedNode = inBranch.isEmpty() ? "" : inBranch.get(0).id();
            }
        }
    }

    /**
     * Collects only the compound entries of the named list into a mutable list; a missing key
     * gives an empty list.
     */
    private static List<CompoundTag> compounds(CompoundTag tag, String key) {
        List<CompoundTag> out = new ArrayList<>();
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.getCompound(i));
        }
        return out;
    }

    /**
     * Returns null when the selected id matches no tree, which includes the case of no trees at
     * all.
     */
    private static @Nullable Tree tree() {
        for (Tree tree : trees) {
            if (tree.id().equals(selectedTree)) {
                return tree;
            }
        }
        return null;
    }

    /**
     * Unlike tree, this falls back to the first branch when the selection matches none, and
     * returns null only for a tree without branches.
     */
    private static @Nullable Branch branch(Tree tree) {
        for (Branch branch : tree.branches()) {
            if (branch.id().equals(selectedBranch)) {
                return branch;
            }
        }
        return tree.branches().isEmpty() ? null : tree.branches().get(0);
    }

    /**
     * Turns an id into a title-cased label. Dots and hyphens become underscores, the text is split
     * on underscores, empty pieces from doubled separators are skipped, and each word's first
     * letter is upper-cased. For example, "fire-bolt.ii" gives "Fire Bolt Ii".
     */
    private static String pretty(String id) {
        StringBuilder sb = new StringBuilder();
        for (String word : id.replace('.', '_').replace('-', '_').split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * Picks the short form by the size of the absolute value: 2_500_000_000 gives "2.5B",
     * 3_400_000 gives "3.4M" and 12_345 gives "12.3k". Below 10,000, whole values get digit
     * grouping (1500 gives "1,500") and fractions keep one decimal (2.5 gives "2.5"). Negative
     * values keep their sign, so -12000 gives "-12.0k". Locale.ROOT fixes the separators.
     */
    private static String compact(double value) {
        double v = Math.abs(value);
        if (v >= 1_000_000_000d) {
            return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000d);
        }
        if (v >= 1_000_000d) {
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000d);
        }
        if (v >= 10_000d) {
            return String.format(Locale.ROOT, "%.1fk", value / 1_000d);
        }
        if (value == Math.floor(value)) {
            return String.format(Locale.ROOT, "%,d", (long) value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Blank ids, unparsable ids and ids with no registered item all return the fallback. The
     * registry lookup maps unknown ids to air, which is handled the same way.
     */
    private static ItemStack icon(String id, ItemStack fallback) {
        ResourceLocation rl = id.isBlank() ? null : ResourceLocation.tryParse(id);
        if (rl == null) {
            return fallback;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(rl).orElse(Items.AIR);
        return item == Items.AIR ? fallback : new ItemStack(item);
    }

    /** The shared lerp, owned by {@link NightmareFrameKit}. */
    private static int mix(int from, int to, float amount) {
        return NightmareFrameKit.mixOpaque(from, to, amount);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Left empty: render draws its own veil and vignette over the world.
    }

    private void layout() {
        // The frame is the screen minus a 12 px margin on each side, capped at 680 by 390 and
        // centred. The canvas fills the gap between the sidebar and the detail panel. At full size
        // it is 680 - 132 - 178 - 22 = 348 wide and 390 - 32 - 14 = 344 tall.
        fw = Math.min(width - 24, 680);
        fh = Math.min(height - 24, 390);
        fx = (width - fw) / 2;
        fy = (height - fh) / 2;
        canvasX = fx + SIDEBAR + 10;
        canvasY = fy + HEADER + 6;
        canvasW = fw - SIDEBAR - DETAIL - 22;
        canvasH = fh - HEADER - 14;
    }

    /** Register a clickable rectangle; later registers win overlapping points. */
    private void spot(int x, int y, int w, int h, Runnable action, @Nullable SoundEvent sound) {
        // Hotspots last one frame: render clears the list and every draw step re-adds what it
        // shows.
        hotspots.add(new Hotspot(x, y, w, h, action, sound));
    }

    /**
     * Half-open test: the right and bottom edges count as outside, which matches the fill
     * rectangles drawn for the same bounds.
     */
    private boolean hover(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** One-pixel rectangle outline. */
    private void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Four one-pixel strips along the inner edge of the w by h box, so the outline covers the
        // border of exactly the area a fill of the same bounds would.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private void play(SoundEvent sound, float pitch) {
        // Plays as a UI sound, not positioned in the world, at the caller's pitch and volume 0.6.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, 0.6F));
    }

    /** The tree's accent: the selected branch's colour, falling back to the tree's. */
    private int accent() {
        // With no selected tree a fixed colour is returned, so the frame still draws.
        Tree tree = tree();
        if (tree == null) {
            return 0xFF7AC8FF;
        }
        Branch branch = branch(tree);
        return branch != null ? branch.color() : tree.color();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layout, hotspots and tooltip are reset every frame, so a resize, a selection change or
        // new sync data takes effect at once.
        layout();
        hotspots.clear();
        tooltip = null;
        // Seconds as a float, shared by every pulse and by the tag icon cycling.
        float time = System.nanoTime() / 1_000_000_000f;
        int accent = accent();

        // Veil plus top and bottom vignette over the world.
        g.fill(0, 0, width, height, 0xC0050408);
        // Twenty 2 px strips at each edge, with alpha falling by 5 from 100 at the edge to 5, give
        // a 40 px darkening band at the top and the bottom.
        for (int i = 0; i < 20; i++) {
            int a = (20 - i) * 5;
            g.fill(0, i * 2, width, i * 2 + 2, a << 24);
            g.fill(0, height - i * 2 - 2, width, height - i * 2, a << 24);
        }

        drawFrame(g, accent, time);
        drawHeader(g, mouseX, mouseY, accent);

        // With no trees only the empty-state message is drawn, so no sidebar, canvas or panel
        // hotspots exist.
        if (trees.isEmpty()) {
            drawEmpty(g, accent, time);
        } else {
            drawSidebar(g, mouseX, mouseY);
            drawCanvas(g, mouseX, mouseY, time);
            drawDetail(g, mouseX, mouseY, time);
        }
        // Drawn after the panels so the banner overlays their bottom edge.
        drawNotice(g);

        // Widgets paint over the frame; the tooltip renders last so it stays on top.
        super.render(g, mouseX, mouseY, partialTick);
        if (tooltip != null) {
            g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    // ---- frame chrome -----------------------------------------------------------------------

    /** Stone plate with bevels, corner keystones and a slowly breathing accent band. */
    private void drawFrame(GuiGraphics g, int accent, float time) {
        // Shadow + rim + body.
        g.fill(fx - 6, fy - 4, fx + fw + 6, fy + fh + 8, 0x80000000);
        // The rim and edge layers are nested 2 px inside each other, leaving a 2 px bevel ring
        // around the body.
        g.fill(fx - 4, fy - 4, fx + fw + 4, fy + fh + 4, STONE_DARK);
        g.fill(fx - 2, fy - 2, fx + fw + 2, fy + fh + 2, STONE_EDGE);
        g.fill(fx, fy, fx + fw, fy + fh, STONE);

        // Sparse stone grain, hash-placed so it never needs an asset.
        for (int k = 0; k < 90; k++) {
            // Grain positions come from the index times fixed multipliers modulo the inner size,
            // so the pattern is the same every frame. Math.max(1, ...) keeps the modulus above
            // zero when the frame is tiny.
            int px = fx + 3 + Math.floorMod(k * 97 + 13, Math.max(1, fw - 6));
            int py = fy + 3 + Math.floorMod(k * 61 + 7, Math.max(1, fh - 6));
            g.fill(px, py, px + 2, py + 1, 0x14FFFFFF);
        }

        // Corner keystone sigils: a small accent gem in each corner mortar.
        int rune = mix(accent, STONE, 0.35F);
        // Each corner point sits 4 px outside the body, so each 8 px stone straddles a frame
        // corner.
        for (int[] c : new int[][] {
                {fx - 4, fy - 4}, {fx + fw - 4, fy - 4}, {fx - 4, fy + fh - 4}, {fx + fw - 4, fy + fh - 4}}) {
            g.fill(c[0], c[1], c[0] + 8, c[1] + 8, STONE_HI);
            g.fill(c[0] + 2, c[1] + 2, c[0] + 6, c[1] + 6, rune);
        }

        // Header band in the accent colour, pulsing.
        float pulse = 0.5F + 0.5F * Mth.sin(time * 1.6F);
        int band = Math.round(90 + 80 * pulse);
        g.fill(fx + 10, fy + HEADER, fx + fw - 10, fy + HEADER + 1, (band << 24) | (accent & 0x00FFFFFF));
        g.fill(fx + 10, fy + HEADER + 1, fx + fw - 10, fy + HEADER + 2, 0x60000000);
    }

    private void drawHeader(GuiGraphics g, int mx, int my, int accent) {
        // Title with a sigil.
        int cx = fx + 18;
        int cy = fy + 16;
        // Three stacked diamonds, of radius 8, 6 and 2, form the title sigil.
        diamond(g, cx, cy, 8, STONE_HI);
        diamond(g, cx, cy, 6, mix(accent, STONE, 0.2F));
        diamond(g, cx, cy, 2, 0xFFFFFFFF);

        g.drawString(font, title, fx + 32, fy + 7, TEXT, false);
        MutableComponent sub = Component.translatable("trnightmare.racial.lineage_of",
                race.copy().withStyle(s -> s.withColor(accent & 0x00FFFFFF)));
        g.drawString(font, sub, fx + 32, fy + 18, MUTED, false);

        // Resource pills, right-aligned.
        int x = fx + fw - 12;
        String lv = Component.translatable("trnightmare.racial.res.levels", levels).getString();
        String ap = Component.translatable("trnightmare.racial.res.aura", compact(aura)).getString();
        String mpText = Component.translatable("trnightmare.racial.res.mp", compact(mp)).getString();
        for (String[] res : new String[][] {{lv, "levels"}, {ap, "aura"}, {mpText, "mp"}}) {
            int w = font.width(res[0]) + 10;
            x -= w;
            g.fill(x, fy + 9, x + w, fy + 23, STONE_LIGHT);
            outline(g, x, fy + 9, w, 14, STONE_EDGE);
            // Colour is chosen by the pill's key, not by its position.
            int color = res[1].equals("mp") ? 0xFF7AB8FF : res[1].equals("aura") ? 0xFFFFC870 : 0xFF9AE07A;
            g.drawString(font, res[0], x + 5, fy + 12, color, false);
            if (hover(mx, my, x, fy + 9, w, 14)) {
                // The tooltip key is built from the same key, for example
                // "trnightmare.racial.res.mp.tip".
                tooltip = List.of(Component.translatable("trnightmare.racial.res." + res[1] + ".tip"));
            }
            x -= 4;
        }
    }

    // ---- empty state ------------------------------------------------------------------------

    private void drawEmpty(GuiGraphics g, int accent, float time) {
        int cx = fx + fw / 2;
        // The sigil centre sits 24 px above the middle of the area below the header, leaving room
        // for the text underneath.
        int cy = fy + HEADER + (fh - HEADER) / 2 - 24;
        float pulse = 0.5F + 0.5F * Mth.sin(time * 1.2F);

        // Dormant, pulsing sigil.
        diamond(g, cx, cy, 22, STONE_LIGHT);
        diamond(g, cx, cy, 18, STONE_EDGE);
        // The middle diamond's alpha pulses between 40 and 100.
        diamond(g, cx, cy, 14, (Math.round(40 + 60 * pulse) << 24) | (accent & 0x00FFFFFF));
        diamond(g, cx, cy, 4, mix(accent, 0xFFFFFFFF, 0.5F));

        int y = cy + 34;
        List<Component> lines = List.of(
                Component.translatable("trnightmare.racial.empty", race),
                Component.translatable("trnightmare.racial.empty.hint", "trnightmare_racial_progression"));
        // Each line wraps to the frame width minus 120 px and is centred. The first line is bright
        // and the hint faint, with 6 px between them.
        for (int i = 0; i < lines.size(); i++) {
            for (FormattedCharSequence part : font.split(lines.get(i), fw - 120)) {
                g.drawString(font, part, cx - font.width(part) / 2, y, i == 0 ? TEXT : FAINT, false);
                y += 11;
            }
            y += 6;
        }
    }

    // ---- sidebar: lineages + branches -------------------------------------------------------

    private void drawSidebar(GuiGraphics g, int mx, int my) {
        int x = fx + 8;
        int y = fy + HEADER + 8;
        int w = SIDEBAR - 4;

        // The backdrop always reaches 8 px above the frame bottom, however many rows follow.
        g.fill(x - 2, y - 2, x + w + 2, fy + fh - 8, STONE_DARK);
        outline(g, x - 2, y - 2, w + 4, fy + fh - 6 - y, STONE_EDGE);

        g.drawString(font, Component.translatable("trnightmare.racial.lineages").withStyle(ChatFormatting.BOLD),
                x + 4, y + 2, MUTED, false);
        y += 14;
        for (Tree tree : trees) {
            boolean selected = tree.id().equals(selectedTree);
            boolean h = hover(mx, my, x, y, w, 20);
            g.fill(x, y, x + w, y + 20, selected ? mix(tree.color(), STONE, 0.72F) : (h ? STONE_LIGHT : STONE));
            g.fill(x, y, x + 2, y + 20, selected ? tree.color() : STONE_EDGE);
            g.renderItem(icon(tree.icon(), new ItemStack(Items.NETHER_STAR)), x + 4, y + 2);

            // The fallback label is the path part of the tree id run through pretty. Truncation
            // leaves room for the icon and the count.
            String name = tree.name().component(pretty(ResourceLocation.parse(tree.id()).getPath())).getString();
            String count = tree.owned() + "/" + tree.nodes().size();
            g.drawString(font, truncate(name, w - 30 - font.width(count)), x + 23, y + 6,
                    selected ? TEXT : MUTED, false);
            // The count turns green only when every node is owned and the tree has at least one
            // node.
            g.drawString(font, count, x + w - 4 - font.width(count), y + 6,
                    tree.owned() == tree.nodes().size() && !tree.nodes().isEmpty() ? GOOD : FAINT, false);
            // Effectively final copy, captured by the click action.
            Tree found = tree;
            spot(x, y, w, 20, () -> {
                // Clicking the already selected tree does nothing, so its branch and node stay
                // selected. Switching trees resets them to the new tree's first branch and that
                // branch's first node.
                if (!selectedTree.equals(found.id())) {
                    selectedTree = found.id();
                    selectedBranch = found.branches().isEmpty() ? "" : found.branches().get(0).id();
                    List<Node> inBranch = found.inBranch(selectedBranch);
                    selectedNode = inBranch.isEmpty() ? "" : inBranch.get(0).id();
                }
            }, SoundEvents.UI_BUTTON_CLICK.value());
            if (h && !tree.desc().isEmpty()) {
                tooltip = wrap(tree.desc().component(""), 200);
            }
            y += 22;
        }

        // Branches of the selected lineage.
        Tree tree = tree();
        // Branch rows appear only when the tree has two or more branches; with a single branch,
        // the canvas already shows it.
        if (tree != null && tree.branches().size() > 1) {
            y += 6;
            g.drawString(font, Component.translatable("trnightmare.racial.branches").withStyle(ChatFormatting.BOLD),
                    x + 4, y, MUTED, false);
            y += 12;
            for (Branch branch : tree.branches()) {
                boolean selected = branch.id().equals(selectedBranch);
                boolean h = hover(mx, my, x, y, w, 16);
                List<Node> nodes = tree.inBranch(branch.id());
                int owned = 0;
                boolean ready = false;
                // Counts owned nodes in this branch and notes whether any node is affordable,
                // which adds the gold star before the count.
                for (Node node : nodes) {
                    owned += node.owned() ? 1 : 0;
                    ready |= node.afford();
                }
                g.fill(x, y, x + w, y + 16, selected ? mix(branch.color(), STONE, 0.75F) : (h ? STONE_LIGHT : STONE));
                diamond(g, x + 7, y + 8, 3, branch.color());
                g.drawString(font, truncate(branch.name().component(pretty(branch.id())).getString(), w - 44), x + 14, y + 4,
                        selected ? TEXT : MUTED, false);
                String count = owned + "/" + nodes.size();
                g.drawString(font, count, x + w - 4 - font.width(count), y + 4, FAINT, false);
                if (ready) {
                    g.drawString(font, "\u2726", x + w - 12 - font.width(count), y + 4, GOLD, false);
                }
                Branch found = branch;
                spot(x, y, w, 16, () -> {
                    if (!selectedBranch.equals(found.id())) {
                        selectedBranch = found.id();
                        // Selecting a new branch picks its first node in sync order, or none if
                        // the branch is empty. The node list is the one captured in this frame.
                        selectedNode = nodes.isEmpty() ? "" : nodes.get(0).id();
                    }
                }, SoundEvents.UI_BUTTON_CLICK.value());
                y += 18;
            }
        }
    }

    // ---- the skill canvas -------------------------------------------------------------------

    /**
     * Camera offset for the selected branch, as floats. Kept per tree|branch, so panning one
     * lineage never disturbs another.
     */
    private float[] pan(Tree tree, List<Node> nodes) {
        // The cache key joins the tree id and the branch id, so the same branch id in two trees
        // gets separate offsets.
        String key = tree.id() + "|" + selectedBranch;
        float[] pan = pans.get(key);
        if (pan == null) {
            // Centre the branch's bounding box; anchor to the top-left margin when huge.
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            for (Node node : nodes) {
                minX = Math.min(minX, node.x());
                maxX = Math.max(maxX, node.x());
                minY = Math.min(minY, node.y());
                maxY = Math.max(maxY, node.y());
            }
            if (nodes.isEmpty()) {
                minX = minY = maxX = maxY = 0;
            }
            // The span runs from the first cell's left edge to the last cell's right edge. For x
            // from 0 to 4 it is 4 * 46 + 24 = 208; on a 348 px canvas that is under 324, so px =
            // (348 - 208) / 2 - 0 = 70. A wider span instead pins the leftmost node 16 px from the
            // canvas edge.
            int spanW = (maxX - minX) * CELL_X + NODE;
            int spanH = (maxY - minY) * CELL_Y + NODE;
            float px = spanW < canvasW - 24 ? (canvasW - spanW) / 2f - minX * CELL_X : 16f - minX * CELL_X;
            float py = spanH < canvasH - 24 ? (canvasH - spanH) / 2f - minY * CELL_Y : 16f - minY * CELL_Y;
            pan = new float[] {px, py};
            // Stored on first use with the canvas size of that moment; later resizes keep the
            // stored offset instead of recentring.
            pans.put(key, pan);
        }
        return pan;
    }

    /** Screen-space top-left of a node cell. */
    private int[] nodeAt(Node node, float[] pan) {
        // The float pan is rounded here, so sub-pixel drag and scroll deltas accumulate in the
        // array while nodes move in whole pixels.
        return new int[] {
                canvasX + Math.round(pan[0]) + node.x() * CELL_X,
                canvasY + Math.round(pan[1]) + node.y() * CELL_Y};
    }

    private void drawCanvas(GuiGraphics g, int mx, int my, float time) {
        Tree tree = tree();
        if (tree == null) {
            return;
        }
        Branch branch = branch(tree);
        int accent = branch != null ? branch.color() : tree.color();

        // A recessed chamber with the branch colour in the floor.
        g.fill(canvasX - 2, canvasY - 2, canvasX + canvasW + 2, canvasY + canvasH + 2, STONE_EDGE);
        // The gradient runs from a near-black top to a bottom mixed with the branch accent.
        g.fillGradient(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH,
                0xFF0A0910, mix(accent, 0xFF0A0910, 0.88F));

        List<Node> nodes = tree.inBranch(selectedBranch);
        float[] pan = pan(tree, nodes);

        // The scissor clips the grid, links and nodes to the canvas; the pan hint is drawn after
        // it is disabled.
        g.enableScissor(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH);

        // Faint dot grid at the cell centres, moving with the pan.
        int gx0 = Math.floorMod(Math.round(pan[0]), CELL_X);
        int gy0 = Math.floorMod(Math.round(pan[1]), CELL_Y);
        for (int x = canvasX + gx0 + NODE / 2; x < canvasX + canvasW; x += CELL_X) {
            for (int y = canvasY + gy0 + NODE / 2; y < canvasY + canvasH; y += CELL_Y) {
                g.fill(x, y, x + 1, y + 1, 0x30FFFFFF);
            }
        }

        if (nodes.isEmpty()) {
            Component empty = Component.translatable("trnightmare.racial.branch_empty");
            g.drawString(font, empty, canvasX + (canvasW - font.width(empty)) / 2,
                    canvasY + canvasH / 2 - 4, FAINT, false);
        }

        // Links first: bright between owned nodes, dimmer from an owned node to the next, grey otherwise.
        for (Node node : nodes) {
            // Links are drawn before any node, so the node squares cover their ends. A requirement
            // that names a node missing from the tree, or a node in another branch, is skipped,
            // because only this branch is on the canvas.
            int[] to = nodeAt(node, pan);
            for (CompoundTag req : node.requires()) {
                Node from = tree.node(req.getString("id"));
                if (from == null || !from.branch().equals(node.branch())) {
                    continue;
                }
                int[] at = nodeAt(from, pan);
                // A lit link, with both ends owned, is drawn twice as thick.
                boolean lit = from.owned() && node.owned();
                boolean next = from.owned() && !node.owned();
                int color = lit ? accent : (next ? mix(accent, 0xFF0A0910, 0.45F) : 0xFF2C2838);
                // Both ends are node centres, half a node size in from each cell's top-left
                // corner.
                elbow(g, at[0] + NODE / 2, at[1] + NODE / 2, to[0] + NODE / 2, to[1] + NODE / 2, color, lit ? 2 : 1);
            }
        }

        // Node hover and click spots are active only while the cursor is on the canvas. Nodes
        // panned under the sidebar or detail panel are hidden by the scissor and so take no hover
        // or clicks there.
        boolean inside = hover(mx, my, canvasX, canvasY, canvasW, canvasH);
        for (Node node : nodes) {
            int[] at = nodeAt(node, pan);
            boolean selected = node.id().equals(selectedNode);
            boolean h = inside && hover(mx, my, at[0], at[1], NODE, NODE);
            drawNode(g, node, at[0], at[1], accent, selected, h, time);
            if (h) {
                // The tooltip shows the name in the accent colour, then the state line from
                // status.
                tooltip = List.of(node.name().component(pretty(node.id())).copy().withStyle(s -> s.withColor(accent & 0x00FFFFFF)),
                        status(node));
            }
            if (inside) {
                Node found = node;
                spot(at[0], at[1], NODE, NODE, () -> selectedNode = found.id(),
                        SoundEvents.UI_BUTTON_CLICK.value());
            }
        }

        g.disableScissor();

        // Pan hint in the canvas corner.
        Component hint = Component.translatable("trnightmare.racial.pan_hint");
        g.drawString(font, hint, canvasX + canvasW - 4 - font.width(hint), canvasY + canvasH - 11, 0x60FFFFFF, false);
    }

    private void drawNode(GuiGraphics g, Node node, int x, int y, int accent, boolean selected, boolean hover, float time) {
        int state = node.state();
        // The phase depends on x, so nodes in different columns pulse out of step.
        float pulse = 0.5F + 0.5F * Mth.sin(time * 4f + x * 0.1F);

        // Selection ring + state aura.
        if (selected) {
            outline(g, x - 4, y - 4, NODE + 8, NODE + 8, 0xFFFFFFFF);
        }
        // Only ready nodes get the pulsing gold ring, with alpha between 90 and 210.
        if (state == 2) {
            int a = Math.round(90 + 120 * pulse);
            outline(g, x - 2, y - 2, NODE + 4, NODE + 4, (a << 24) | (GOLD & 0x00FFFFFF));
        }

        // Rim colour per state: accent for owned, gold for ready, light stone for open, dark grey
        // for locked.
        int rim = state == 3 ? accent : (state == 2 ? GOLD : (state == 1 ? STONE_HI : 0xFF2C2838));
        int fill = state == 3 ? mix(accent, STONE_DARK, 0.55F) : (hover ? STONE_LIGHT : STONE_DARK);
        g.fill(x, y, x + NODE, y + NODE, rim);
        g.fill(x + 2, y + 2, x + NODE - 2, y + NODE - 2, fill);
        g.fill(x + 2, y + 2, x + NODE - 2, y + 3, 0x30FFFFFF); // top catch-light

        // There is no fallback icon here: a node without a valid item id shows a small diamond
        // instead.
        ItemStack stack = icon(node.icon(), ItemStack.EMPTY);
        if (!stack.isEmpty()) {
            g.renderItem(stack, x + 4, y + 4);
            if (state == 0) {
                // Locked: the icon sinks under a veil instead of vanishing.
                g.pose().pushPose();
                // The z offset lifts the veil above the depth the item was rendered at, so the
                // veil darkens the icon rather than hiding behind it.
                g.pose().translate(0, 0, 200);
                g.fill(x + 2, y + 2, x + NODE - 2, y + NODE - 2, 0xA0000000);
                g.pose().popPose();
            }
        } else {
            diamond(g, x + 12, y + 12, 5, state == 0 ? 0xFF3A3448 : mix(accent, 0xFFFFFFFF, 0.3F));
        }

        if (state == 3) {
            g.pose().pushPose();
            // Higher still, so the tick sits above both the item and any veil.
            g.pose().translate(0, 0, 210);
            g.drawString(font, "\u2714", x + NODE - 7, y + NODE - 9, GOOD, true);
            g.pose().popPose();
        }
    }

    private Component status(Node node) {
        // The literal colours equal GOOD, GOLD, BAD and MUTED without alpha. A node that is open
        // but unaffordable shows the cost status.
        return switch (node.state()) {
            case 3 -> Component.translatable("trnightmare.racial.status.owned").withStyle(s -> s.withColor(0x7EE08A));
            case 2 -> Component.translatable("trnightmare.racial.status.ready").withStyle(s -> s.withColor(0xF0C860));
            case 1 -> Component.translatable("trnightmare.racial.status.cost").withStyle(s -> s.withColor(0xE86A6A));
            default -> Component.translatable("trnightmare.racial.status.locked").withStyle(s -> s.withColor(0x9890AC));
        };
    }

    // ---- detail panel -----------------------------------------------------------------------

    private void drawDetail(GuiGraphics g, int mx, int my, float time) {
        // The panel sits 8 px in from the frame's right edge and reaches down to 8 px above the
        // bottom.
        int x = fx + fw - DETAIL - 8;
        int y = fy + HEADER + 6;
        int w = DETAIL;
        int bottom = fy + fh - 8;

        g.fill(x - 2, y - 2, x + w + 2, bottom, STONE_DARK);
        outline(g, x - 2, y - 2, w + 4, bottom - y + 2, STONE_EDGE);

        Tree tree = tree();
        Node node = tree == null ? null : tree.node(selectedNode);
        // With no tree or no valid selected node only a prompt is shown, and no buy hotspot is
        // registered.
        if (tree == null || node == null) {
            Component pick = Component.translatable("trnightmare.racial.pick");
            g.drawString(font, pick, x + (w - font.width(pick)) / 2, y + 40, FAINT, false);
            return;
        }

        int accent = accent();
        // The node's own plate: icon, name, state.
        g.fill(x, y, x + w, y + 30, mix(accent, STONE_DARK, 0.8F));
        g.fill(x + 4, y + 4, x + 26, y + 26, STONE_EDGE);
        g.fill(x + 5, y + 5, x + 25, y + 25, STONE_DARK);
        // The icon falls back first to the tree's icon and then to a nether star.
        ItemStack stack = icon(node.icon(), icon(tree.icon(), new ItemStack(Items.NETHER_STAR)));
        g.renderItem(stack, x + 7, y + 7);

        // The name wraps to the width beside the icon and at most two lines are drawn; a two-line
        // name takes the place of the status line.
        List<FormattedCharSequence> nameLines = font.split(node.name().component(pretty(node.id())), w - 34);
        int ny = y + (nameLines.size() > 1 ? 5 : 6);
        for (int i = 0; i < Math.min(2, nameLines.size()); i++) {
            g.drawString(font, nameLines.get(i), x + 31, ny + i * 10, TEXT, false);
        }
        if (nameLines.size() < 2) {
            g.drawString(font, status(node), x + 31, y + 17, 0xFFFFFFFF, false);
        }

        // The body is clipped above the buy button, which always stays visible.
        int cy = y + HEADER + 4;
        int buttonY = bottom - 24;
        g.enableScissor(x, cy, x + w, buttonY - 4);

        if (!node.desc().isEmpty()) {
            for (FormattedCharSequence line : font.split(node.desc().component(""), w - 10)) {
                g.drawString(font, line, x + 5, cy, MUTED, false);
                cy += 10;
            }
            cy += 4;
        }

        if (!node.costs().isEmpty()) {
            // section, costLine and check each draw at cy and return the y for the next line,
            // which chains the layout downward.
            cy = section(g, x, cy, w, "trnightmare.racial.section.cost");
            for (CompoundTag cost : node.costs()) {
                cy = costLine(g, cost, x + 5, cy, w - 10, mx, my, time);
            }
            cy += 3;
        }

        if (!node.requires().isEmpty() || !node.reqs().isEmpty()) {
            cy = section(g, x, cy, w, "trnightmare.racial.section.requires");
            // requires lists prerequisite nodes by id, each with a met flag from the server; an id
            // not found in this tree is printed raw. reqs holds the other requirement kinds,
            // worded by requirement.
            for (CompoundTag req : node.requires()) {
                Node other = tree.node(req.getString("id"));
                Component name = other == null ? Component.literal(req.getString("id")) : other.name().component(pretty(other.id()));
                cy = check(g, Component.translatable("trnightmare.racial.req.node", name), req.getBoolean("met"), x + 5, cy, w - 10);
            }
            for (CompoundTag req : node.reqs()) {
                cy = check(g, requirement(req), req.getBoolean("met"), x + 5, cy, w - 10);
            }
            cy += 3;
        }

        if (!node.grants().isEmpty()) {
            cy = section(g, x, cy, w, "trnightmare.racial.section.grants");
            for (CompoundTag grant : node.grants()) {
                // Each grant is prefixed with a star, wrapped, and drawn in a lightened accent.
                for (FormattedCharSequence line : font.split(Component.literal("\u2726 ").append(grant(grant)), w - 10)) {
                    g.drawString(font, line, x + 5, cy, mix(accent, 0xFFFFFFFF, 0.45F), false);
                    cy += 10;
                }
            }
        }
        g.disableScissor();

        // The button: purchasable glows gold; otherwise the label states the node's state.
        boolean can = node.afford() && !node.owned();
        boolean h = hover(mx, my, x + 6, buttonY, w - 12, 18);
        int fill = node.owned() ? mix(GOOD, STONE_DARK, 0.75F)
                : (can ? (h ? mix(GOLD, STONE_DARK, 0.35F) : mix(GOLD, STONE_DARK, 0.55F)) : STONE_LIGHT);
        g.fill(x + 6, buttonY, x + w - 6, buttonY + 18, fill);
        outline(g, x + 6, buttonY, w - 12, 18, can ? GOLD : STONE_EDGE);

        // Label priority: owned, then buy, then cost when the node is open, otherwise locked.
        Component label = Component.translatable(node.owned() ? "trnightmare.racial.button.owned"
                : (can ? "trnightmare.racial.button.buy"
                : (node.open() ? "trnightmare.racial.button.cost" : "trnightmare.racial.button.locked")));
        // Only the buy label is drawn with a shadow.
        g.drawString(font, label, x + (w - font.width(label)) / 2, buttonY + 5,
                can ? 0xFFFFFFFF : (node.owned() ? GOOD : FAINT), can);

        if (can) {
            // The hotspot has no sound because purchase plays its own.
            spot(x + 6, buttonY, w - 12, 18, () -> purchase(tree, node), null);
        }
    }

    private void purchase(Tree tree, Node node) {
        // Sends action code 1 with the tree and node ids. The screen's data changes only when a
        // later sync arrives.
        PacketDistributor.sendToServer(new RacialProgressionActionPayload(1, tree.id(), node.id()));
        // Plays immediately, without waiting for the server's answer.
        play(SoundEvents.ENCHANTMENT_TABLE_USE, 1.2F);
    }

    /**
     * Draws a heading with a rule across the rest of the row and returns y 12 px lower.
     */
    private int section(GuiGraphics g, int x, int y, int w, String key) {
        Component head = Component.translatable(key);
        g.drawString(font, head, x + 5, y, MUTED, false);
        int hw = font.width(head);
        g.fill(x + 9 + hw, y + 4, x + w - 5, y + 5, STONE_EDGE);
        return y + 12;
    }

    /**
     * Draws a tick or cross in the first 10 px and the wrapped text beside it at 10 px per line,
     * then returns the y below the last line.
     */
    private int check(GuiGraphics g, Component text, boolean met, int x, int y, int w) {
        g.drawString(font, met ? "\u2714" : "\u2718", x, y, met ? GOOD : BAD, false);
        for (FormattedCharSequence line : font.split(text, w - 10)) {
            g.drawString(font, line, x + 10, y, met ? TEXT : MUTED, false);
            y += 10;
        }
        return y;
    }

    /**
     * Cost tags carry kind, need, have and met. Kinds other than item and tag use a translation
     * key built from the kind, so kind "mp" gives "trnightmare.racial.cost.mp".
     */
    private int costLine(GuiGraphics g, CompoundTag cost, int x, int y, int w, int mx, int my, float time) {
        String kind = cost.getString("kind");
        double need = cost.getDouble("need");
        double have = cost.getDouble("have");
        boolean met = cost.getBoolean("met");
        int color = met ? TEXT : BAD;

        // The held amount appears in brackets at the right edge, red when the cost is unmet.
        String haveText = "(" + compact(have) + ")";
        switch (kind) {
            case "item", "tag" -> {
                ItemStack stack = costStack(kind, cost.getString("id"), time);
                // Translating before scaling places the icon at (x, y - 2) and draws it at three
                // quarters of full size.
                g.pose().pushPose();
                g.pose().translate(x, y - 2, 0);
                g.pose().scale(0.75F, 0.75F, 1F);
                g.renderItem(stack, 0, 0);
                g.pose().popPose();

                Component name = kind.equals("tag")
                        ? Component.translatable("trnightmare.racial.cost.tag", cost.getString("id"))
                        : stack.getHoverName();
                // A need of 3 shows as "3× " followed by the item name, or by the tag label for
                // tag costs.
                String text = compact(need) + "\u00d7 " + name.getString();
                g.drawString(font, truncate(text, w - 16 - font.width(haveText)), x + 14, y, color, false);
                g.drawString(font, haveText, x + w - font.width(haveText), y, met ? FAINT : BAD, false);
                // The tooltip appears only when an icon resolved, so a tag without members or an
                // unknown item shows none.
                if (hover(mx, my, x, y - 2, w, 11) && !stack.isEmpty()) {
                    tooltip = List.of(stack.getHoverName(),
                            Component.translatable("trnightmare.racial.cost.have", compact(have), compact(need))
                                    .withStyle(ChatFormatting.GRAY));
                }
            }
            default -> {
                Component text = Component.translatable("trnightmare.racial.cost." + kind, compact(need));
                g.drawString(font, text, x, y, color, false);
                g.drawString(font, haveText, x + w - font.width(haveText), y, met ? FAINT : BAD, false);
            }
        }
        return y + 11;
    }

    /** Tag costs show their members cycling instead of one chosen item. */
    private static ItemStack costStack(String kind, String id, float time) {
        // An unparsable id gives an empty stack for both kinds, which hides the icon and the
        // tooltip.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) {
            return ItemStack.EMPTY;
        }
        if (kind.equals("item")) {
            return icon(id, ItemStack.EMPTY);
        }
        Optional<HolderSet.Named<Item>> tag =
                BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, rl));
        if (tag.isEmpty() || tag.get().size() == 0) {
            return ItemStack.EMPTY;
        }
        // The member index advances every 1.2 seconds and wraps. At 5.0 s with three members, 5.0
        // / 1.2 truncates to 4, and 4 mod 3 picks the second member.
        Holder<Item> holder = tag.get().get(Math.floorMod((int) (time / 1.2F), tag.get().size()));
        return new ItemStack(holder.value());
    }

    /** A requirement line in the pack's own words when it wrote them, derived otherwise. */
    private Component requirement(CompoundTag req) {
        // A non-blank label is used as written; otherwise the line is built from the requirement
        // type.
        Text label = Text.read(req, "label");
        if (!label.value().isBlank()) {
            return label.component("");
        }
        String type = req.getString("type");
        String need = compact(req.getDouble("need"));
        String have = compact(req.getDouble("have"));
        // need and have are pre-formatted by compact. Attribute names are translation keys and
        // skill names are component JSON with the id as fallback. Unknown types use a key built
        // from the type name.
        return switch (type) {
            case "attribute" -> Component.translatable("trnightmare.racial.req.attribute",
                    Component.translatable(req.getString("name")), need, have);
            case "stat" -> Component.translatable("trnightmare.racial.req.stat", statName(req.getString("id"), req.getString("value")), need, have);
            case "skill" -> Component.translatable("trnightmare.racial.req.skill", json(req.getString("name"), req.getString("id")));
            case "unique_taken" -> Component.translatable("trnightmare.racial.req.unique_taken", req.getString("name"));
            default -> Component.translatable("trnightmare.racial.req." + type, need, have);
        };
    }

    /** One grant, described by what it does. */
    private Component grant(CompoundTag grant) {
        // Unknown kinds fall through to a generic special-grant line.
        return switch (grant.getString("kind")) {
            case "attribute" -> {
                double amount = grant.getDouble("amount");
                String op = grant.getString("op");
                // Only add_value shows the raw amount; other operations are shown as percentages.
                // So 0.25 becomes "+25%", while 3 with add_value becomes "+3". Negative amounts
                // carry their own minus sign from compact.
                String value = op.equals("add_value")
                        ? (amount >= 0 ? "+" : "") + compact(amount)
                        : (amount >= 0 ? "+" : "") + compact(amount * 100) + "%";
                yield Component.translatable("trnightmare.racial.grant.attribute", value, Component.translatable(grant.getString("text")));
            }
            // For a flag, the text itself is the translation key, with the amount as a percentage
            // argument.
            case "flag" -> Component.translatable(grant.getString("text"), compact(grant.getDouble("amount") * 100));
            case "skill" -> Component.translatable("trnightmare.racial.grant.skill", json(grant.getString("text"), "?"));
            default -> Component.translatable("trnightmare.racial.grant.special");
        };
    }

    /**
     * Parses component JSON with the level's registry access. A blank string, no loaded level, a
     * null result or a parse exception all return the literal fallback.
     */
    private static Component json(String raw, String fallback) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && !raw.isBlank()) {
            try {
                Component parsed = Component.Serializer.fromJson(raw, mc.level.registryAccess());
                return parsed != null ? parsed : Component.literal(fallback);
            } catch (RuntimeException ignored) {
                return Component.literal(fallback);
            }
        }
        return Component.literal(fallback);
    }

    /** A statistic's display name from its type and value ids, no per-stat table. */
    private static Component statName(String typeId, String valueId) {
        // Both ids must parse; otherwise the raw value id is shown.
        ResourceLocation type = ResourceLocation.tryParse(typeId);
        ResourceLocation value = ResourceLocation.tryParse(valueId);
        if (type == null || value == null) {
            return Component.literal(valueId);
        }
        // Custom stats use a translation key built from the value id, so a value of
        // "minecraft:jump" gives "stat.minecraft.jump".
        if (type.getPath().equals("custom")) {
            return Component.translatable("stat." + value.getNamespace() + "." + value.getPath());
        }
        // Other stat types look the value up in the registry that fits the type: blocks for mined,
        // entity types for killed and killed_by, items for anything else. An unknown id is printed
        // raw.
        Component what = switch (type.getPath()) {
            case "mined" -> BuiltInRegistries.BLOCK.getOptional(value)
                    .map(b -> b.getName()).orElse(Component.literal(valueId));
            case "killed", "killed_by" -> BuiltInRegistries.ENTITY_TYPE.getOptional(value)
                    .map(e -> e.getDescription()).orElse(Component.literal(valueId));
            default -> BuiltInRegistries.ITEM.getOptional(value)
                    .map(i -> new ItemStack(i).getHoverName()).orElse(Component.literal(valueId));
        };
        // The result is the stat type's translated name, a space, and the subject's name.
        return Component.translatable("stat_type." + type.getNamespace() + "." + type.getPath())
                .append(" ").append(what);
    }

    // ---- the frame's edge: the server's answer ----------------------------------------------

    private void drawNotice(GuiGraphics g) {
        if (notice.isEmpty()) {
            return;
        }
        // The banner lasts three seconds: it stays fully opaque for the first 2.1 s, then fades
        // over 0.9 s. At 2.55 s the fade is 1 - 0.45 / 0.9 = 0.5, so alpha is 115.
        long age = System.nanoTime() - noticeAt;
        if (age > NOTICE_NANOS) {
            return;
        }
        float fade = 1f - Mth.clamp((age - 2_100_000_000L) / 900_000_000F, 0f, 1f);
        // The stored notice string is used as a translation key.
        Component text = Component.translatable(notice);
        int w = font.width(text) + 16;
        int x = fx + (fw - w) / 2;
        // Placed 4 px above the frame bottom so the 14 px banner straddles the edge, centred
        // horizontally.
        int y = fy + fh - 4;
        int a = Math.round(fade * 230);
        g.fill(x, y, x + w, y + 14, (a << 24) | 0x0E0C14);
        int rim = noticeOk ? GOOD : BAD;
        outline(g, x, y, w, 14, (a << 24) | (rim & 0x00FFFFFF));
        // Text is skipped once alpha drops to 8 or below, at the very end of the fade.
        if (a > 8) {
            g.drawString(font, text, x + 8, y + 3, (a << 24) | (rim & 0x00FFFFFF), false);
        }
    }

    // ---- primitives ---------------------------------------------------------------------------

    private List<Component> wrap(Component text, int width) {
        // Rebuilds the wrapped lines as plain literals, dropping style, for use as tooltip lines.
        List<Component> out = new ArrayList<>();
        for (FormattedText line : font.getSplitter().splitLines(text, width, Style.EMPTY)) {
            out.add(Component.literal(line.getString()));
        }
        return out;
    }

    /**
     * Fits text to a pixel width, replacing the tail with "..." when it overflows. Math.max keeps
     * the cut width non-negative when the width is smaller than the ellipsis.
     */
    private String truncate(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        // Rows run from -r to r, each 2 * (r - |dy|) + 1 pixels wide, so r = 2 gives widths 1, 3,
        // 5, 3, 1.
        for (int dy = -r; dy <= r; dy++) {
            int span = r - Math.abs(dy);
            g.fill(cx - span, cy + dy, cx + span + 1, cy + dy + 1, color);
        }
    }

    private void elbow(GuiGraphics g, int x0, int y0, int x1, int y1, int color, int thick) {
        // A link runs horizontally to the midpoint column, vertically there, then horizontally to
        // the target. Ends in the same column get a single vertical bar.
        int mid = (x0 + x1) / 2;
        if (x0 == x1) {
            g.fill(x0, Math.min(y0, y1), x0 + thick, Math.max(y0, y1) + 1, color);
            return;
        }
        g.fill(Math.min(x0, mid), y0, Math.max(x0, mid) + 1, y0 + thick, color);
        // The vertical segment extends by thick so it meets the full height of a thick horizontal
        // segment.
        g.fill(mid, Math.min(y0, y1), mid + thick, Math.max(y0, y1) + thick, color);
        g.fill(Math.min(mid, x1), y1, Math.max(mid, x1) + 1, y1 + thick, color);
    }

    // ---- input ------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button triggers hotspots. They are scanned newest first, so later
        // registrations win overlaps, and the first hit runs and consumes the click.
        if (button == 0) {
            for (int i = hotspots.size() - 1; i >= 0; i--) {
                Hotspot spot = hotspots.get(i);
                if (spot.contains(mouseX, mouseY)) {
                    spot.action().run();
                    if (spot.sound() != null) {
                        play(spot.sound(), 1F);
                    }
                    return true;
                }
            }
        }
        // Left or right drag on the canvas pans.
        if ((button == 0 || button == 1) && hover((int) mouseX, (int) mouseY, canvasX, canvasY, canvasW, canvasH) && tree() != null) {
            // A right click, or a left click that hit no hotspot, starts a pan from the current
            // cursor position.
            panning = true;
            panFromX = mouseX;
            panFromY = mouseY;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        Tree tree = tree();
        if (panning && tree != null) {
            // This fetches the same cached array that drawCanvas reads, so changing it in place
            // moves the canvas on the next frame.
            float[] pan = pan(tree, tree.inBranch(selectedBranch));
            pan[0] += mouseX - panFromX;
            pan[1] += mouseY - panFromY;
            panFromX = mouseX;
            panFromY = mouseY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release of any button ends the pan.
        panning = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        Tree tree = tree();
        if (tree != null && hover((int) mouseX, (int) mouseY, canvasX, canvasY, canvasW, canvasH)) {
            float[] pan = pan(tree, tree.inBranch(selectedBranch));
            // Shift turns the vertical wheel into horizontal panning; each scroll step moves 24
            // px.
            if (hasShiftDown()) {
                pan[0] += (float) (scrollY * 24);
            } else {
                pan[0] += (float) (scrollX * 24);
                pan[1] += (float) (scrollY * 24);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The keybind toggles: the same key that opens the screen closes it.
        if (RacialProgressionKeybinds.OPEN_MENU.matches(keyCode, scanCode)) {
            // Closes through the screen's standard close path.
            onClose();
            return true;
        }
        // Enter buys what is selected, if anything is.
        if (keyCode == 257 || keyCode == 335) {
            // 257 and 335 are the GLFW codes for the main and keypad Enter keys.
            Tree tree = tree();
            Node node = tree == null ? null : tree.node(selectedNode);
            if (node != null && node.afford() && !node.owned()) {
                purchase(tree, node);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private record Hotspot(int x, int y, int w, int h, Runnable action, @Nullable SoundEvent sound) {
        /**
         * The same half-open test as hover, taking doubles so mouse events need no cast.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
