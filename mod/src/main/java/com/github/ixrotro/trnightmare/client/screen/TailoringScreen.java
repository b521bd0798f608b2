/*
 * Lets the player recolour and restyle the armour pieces they are wearing, with a rotatable
 * preview of the player. slots() picks the worn armour pieces that are tailorable and have a model
 * definition. channels() walks the selected piece's definition to list the colour channels and
 * style options that can still matter. render() draws three panels: pieces and channels on the
 * left, the posed player in the middle, and a colour chart or style list on the right. A clicked
 * colour is held in pending and shown on the model through ArmorTint.preview on every frame until
 * apply sends a TailorPacket; a style choice is sent at once as a TailorStylePacket. mouseClicked
 * repeats the layout arithmetic of the render methods, so geometry changes must be made in both
 * places.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.render.ArmorModels;
import com.github.ixrotro.trnightmare.client.render.ArmorTint;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.gear.Tailoring;
import com.github.ixrotro.trnightmare.network.play2server.TailorPacket;
import com.github.ixrotro.trnightmare.network.play2server.TailorStylePacket;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Gear customisation. Channels are derived from the equipped piece itself — every bound
 * palette channel and style option the model can still show under its current settings.
 */
public class TailoringScreen extends Screen {

    /**
     * Ten ARGB colours handed to the frame kit; this screen reads textMain, textDim, textMuted,
     * positiveColor and negativeColor from it.
     */
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE =
            new AbstractNightmareFrameScreen.UiPalette(
                    0xFF1A1220, 0xFFF2D7A8, 0xFFE07A8C, 0xFF9EC9E8,
                    0xFFFFF8EE, 0xFFE2D6CC, 0xFFA8998E, 0xFFB8F2C8, 0xFFFFA8A8, 0xFFFFE2A8);

    /**
     * This order fixes the order of the pieces list, and slotIndex counts into that list.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Frame width; init centres the frame on it.
     */
    private static final int W = 392;
    /**
     * Frame height; colourRows and the button row measure up from fy + H.
     */
    private static final int H = 236;
    /**
     * Piece rows are drawn ROW + 2 tall and spaced ROW + 3 = 18 apart, which colourTop assumes.
     */
    private static final int ROW = 15;
    /**
     * Pixel size of one chart, skin or dye-strip cell.
     */
    private static final int CELL = 5;
    /**
     * With CELL 5 the chart is 120 px wide, which sits centred in the 132-px palette panel at a
     * 6-px inset.
     */
    private static final int CHART_COLS = 24;
    /** Rows of the tone map (saturation, brightness); a final white→black row follows. */
    private static final float[][] CHART_ROWS = {
            {0.20F, 1.00F}, {0.38F, 1.00F}, {0.58F, 1.00F}, {0.80F, 1.00F},
            {1.00F, 1.00F}, {1.00F, 0.78F}, {1.00F, 0.58F}, {1.00F, 0.40F}, {1.00F, 0.24F}};

    /**
     * Created in init, because it needs the font the screen receives there.
     */
    private NightmareFrameKit kit;
    /**
     * Top-left of the frame, recomputed in init on every open or resize; all hit tests offset from
     * it.
     */
    private int fx;
    private int fy;

    /** A bound palette channel: its key, a display label, the model's default colour. */
    private record Channel(String id, String label, int fallback, @Nullable List<String> choices) {
        /**
         * A channel with choices is a style option. For styles, fallback is the default choice.
         */
        boolean style() { return choices != null; }
        /**
         * Null for colour channels, which is what style() tests.
         */
        @Nullable public List<String> choices() { return choices; }
    }

    /** Index into {@link #slots()}; -1 when the current outfit has nothing tailorable. */
    private int slotIndex = -1;
    /**
     * Index into channels(); channel() wraps it with floorMod, so a value left over from a longer
     * list stays usable.
     */
    private int channelIndex;

    /** Staged colour (opaque RGB) awaiting the apply button; -1 until a swatch or the dye lays claim. */
    private int pending = -1;

    /** Degrees, scrubbed by the preview drag. */
    private float facing = 25.0F;
    /**
     * Set by a press on the preview panel and cleared by any mouse release.
     */
    private boolean dragging;

    /** First colour row shown in the channel list; {@code colourBarHeld} tracks an active handle drag. */
    private int colourScroll;
    /**
     * True while the scroll-bar thumb is being dragged; it takes precedence over rotation in
     * mouseDragged.
     */
    private boolean colourBarHeld;
    /**
     * Pixel offset from the thumb top to the grab point, so a drag keeps that point under the
     * cursor.
     */
    private float colourBarGrab;

    /** The skin's sampled colours, read once. */
    private int[] skinColours;

    /**
     * Only the title is set here; layout waits for init, when the screen size is known.
     */
    public TailoringScreen() {
        super(Component.translatable("trnightmare.tailor.title"));
    }

    /**
     * Runs on open and again on resize; slotIndex survives a resize if it still fits the current
     * slot list.
     */
    @Override
    protected void init() {
        this.kit = new NightmareFrameKit(this.font);
        this.fx = (this.width - W) / 2;
        this.fy = (this.height - H) / 2;
        List<EquipmentSlot> slots = slots();
        // Example: slots HEAD, CHEST, FEET with no valid selection gives index 1; with only HEAD
        // and FEET it gives 0; with none it gives -1.
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            // Prefer the chest for a sensible opening preview when several pieces are tailorable.
            slotIndex = slots.isEmpty() ? -1 : (slots.contains(EquipmentSlot.CHEST) ? slots.indexOf(EquipmentSlot.CHEST) : 0);
        }
    }

    /**
     * The preview is global ArmorTint state set every frame in render, so it must be cleared when
     * the screen goes away.
     */
    @Override
    public void removed() {
        ArmorTint.preview(null, null, 0); // closing the screen must never leave a colour on
        super.removed();
    }

    /**
     * Returning false keeps the game running behind the screen.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * No null check; the render and click paths assume a player exists while the screen is open.
     */
    private LocalPlayer player() { return this.minecraft.player; }

    /** Equipped slots worth showing: a tailorable piece with a model. */
    private List<EquipmentSlot> slots() {
        List<EquipmentSlot> out = new ArrayList<>();
        // Returns an empty list before a client and player exist, which leaves slotIndex at -1 in
        // init.
        if (this.minecraft == null || this.minecraft.player == null) return out;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = this.minecraft.player.getItemBySlot(slot);
            if (!Tailoring.tailorable(stack)) continue;
            // Without a model definition channels() would have nothing to read, so such pieces are
            // left off the list.
            if (ArmorModels.get(BuiltInRegistries.ITEM.getKey(stack.getItem())) == null) continue;
            out.add(slot);
        }
        return out;
    }

    private @Nullable EquipmentSlot slot() {
        List<EquipmentSlot> slots = slots();
        // The list is rebuilt on each call, so a change of equipment can shift which slot an index
        // points to; an out-of-range index gives null.
        return slotIndex >= 0 && slotIndex < slots.size() ? slots.get(slotIndex) : null;
    }

    private ItemStack stack() {
        EquipmentSlot slot = slot();
        // An empty stack stands for no selection, so callers test isEmpty rather than null.
        return slot == null ? ItemStack.EMPTY : player().getItemBySlot(slot);
    }

    /**
     * Only the channels the equipped model can still actually show, in option order: walks the
     * model's part tree against the piece's current settings and collects every bound colour it
     * reaches, plus the style options that steer what is visible.
     */
    private List<Channel> channels() {
        List<Channel> out = new ArrayList<>();
        ItemStack stack = stack();
        if (stack.isEmpty()) return out;
        CosmeticDef def = ArmorModels.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (def == null) return out;
        List<CosmeticDef.OptionDef> options = def.options();
        // values runs parallel to def.options() and holds each style option's chosen index; colour
        // options and single-choice options stay 0.
        int[] values = new int[options.size()];
        for (int i = 0; i < values.length; i++) {
            CosmeticDef.OptionDef o = options.get(i);
            if (o.colors() != null || o.choices().size() <= 1) continue;
            Integer stored = Tailoring.style(stack, o.id());
            // floorMod wraps a stored value into range: with 3 choices, 5 becomes 2 and -1 becomes
            // 2.
            values[i] = stored == null ? o.defaultIndex()
                    : Math.floorMod(stored, o.choices().size());
        }
        // Colour channel keys reached by visible parts.
        Set<String> colors = new HashSet<>();
        // Options steering what you can see: a part behind exactly one failing gate keeps that
        // gate's option on the page.
        boolean[] relevant = new boolean[values.length];
        // Each root part starts a walk that fills colors and relevant.
        for (CosmeticDef.PartDef part : def.parts()) {
            visible(part, values, colors, relevant);
        }
        // A bust bound to a channel resolves that channel under the current settings.
        if (def.bust() != null && def.bust().startsWith("@")) {
            // channelOf strips the leading "@" and any ":" suffix from the resolved bust binding.
            colors.add(channelOf(ArmorTint.bustChannel(def, values, def.bust())));
        }
        // Output follows option order. A colour option appears only if some visible part reaches
        // it, and its fallback is its first colour. A style option appears only if flagged
        // relevant, and its fallback is its default index. Colour options with an empty array
        // appear in neither case.
        for (int i = 0; i < options.size(); i++) {
            CosmeticDef.OptionDef o = options.get(i);
            if (o.colors() != null && o.colors().length > 0) {
                if (colors.contains(o.id())) out.add(new Channel(o.id(), o.label(), o.colors()[0], null));
            } else if (o.colors() == null && o.choices().size() > 1 && relevant[i]) {
                out.add(new Channel(o.id(), o.label(), o.defaultIndex(), o.choices()));
            }
        }
        return out;
    }

    private static String channelOf(String keyed) {
        int colon = keyed.indexOf(':');
        return keyed.substring(1, colon < 0 ? keyed.length() : colon);
    }

    /**
     * An option index beyond values reads as 0. A value outside 0..63 always passes, since the
     * mask is a 64-bit long. Example: with mask 0b101, value 1 tests bit 1 and fails, and value 2
     * passes.
     */
    private static boolean passes(CosmeticDef.Only g, int[] values) {
        int v = g.option() < values.length ? values[g.option()] : 0;
        return v < 0 || v >= 64 || (g.mask() >> v & 1L) != 0;
    }

    /** Walks the visibility graph under current settings; parts hidden only by a
     *  SINGLE failing gate flag that option — toggling it alone would reveal that branch. */
    private static void visible(CosmeticDef.PartDef part, int[] values, Set<String> colors,
            boolean[] relevant) {
        // Counts the failing gates and keeps the option of the last one.
        int fails = 0;
        int lastOption = -1;
        for (CosmeticDef.Only g : part.only()) {
            if (!passes(g, values)) { fails++; lastOption = g.option(); }
        }
        // With exactly one failing gate, changing that option alone could show the part, so the
        // option stays on the page.
        if (fails == 1 && lastOption >= 0 && lastOption < relevant.length) {
            relevant[lastOption] = true;
        }
        // A hidden part adds no colours and its children are not visited, so channels used only
        // inside hidden subtrees drop out.
        if (fails > 0) return;
        // A visible part keeps its gates' options relevant.
        for (CosmeticDef.Only g : part.only()) {
            // Each gate of a visible part marks its option relevant, because changing it could
            // hide the part again.
            if (g.option() >= 0 && g.option() < relevant.length) relevant[g.option()] = true;
        }
        if (part.color() != null && part.color().startsWith("@")) {
            colors.add(channelOf(part.color()));
        }
        // Parameter values bound with "@" count as colour channels too, like the part's own
        // colour.
        for (String param : part.params().values()) {
            if (param != null && param.startsWith("@")) colors.add(channelOf(param));
        }
        // Recursion goes as deep as the part tree.
        for (CosmeticDef.PartDef child : part.children()) {
            visible(child, values, colors, relevant);
        }
    }

    /**
     * Rebuilds the channel list on each call and writes the wrapped index back. Example: index 5
     * with 3 channels becomes 2.
     */
    private @Nullable Channel channel() {
        List<Channel> channels = channels();
        if (channels.isEmpty()) return null;
        channelIndex = Math.floorMod(channelIndex, channels.size());
        return channels.get(channelIndex);
    }

    /**
     * Called only for style channels, whose choices list is non-null.
     */
    private int currentStyle(Channel channel) {
        Integer stored = Tailoring.style(stack(), channel.id());
        // With nothing stored, this shows the option's default choice.
        return stored == null ? channel.fallback()
                : Math.floorMod(stored, channel.choices().size());
    }

    /**
     * Alpha is dropped in both branches, so the result is plain RGB comparable with pending.
     */
    private int current(Channel channel) {
        Integer tint = ArmorTint.color(stack(), channel.id());
        return tint != null ? tint & 0xFFFFFF : channel.fallback() & 0xFFFFFF;
    }

    /**
     * The creative build ability skips the shears and dye requirements in every check below.
     */
    private boolean free() { return player().getAbilities().instabuild; }

    /**
     * Read on first use and kept on this screen instance, so a skin change shows only in a newly
     * opened screen.
     */
    private int[] skinColours() {
        if (skinColours == null) skinColours = SkinPalette.read(this.minecraft, 48);
        return skinColours;
    }

    /** Top of the skin-colour grid below the dye row. */
    private static int skinTop(int dyeY) { return dyeY + 21; }

    /**
     * Rounds up: 30 colours over 24 columns give (30 + 23) / 24 = 2 rows.
     */
    private int skinRows() { return (skinColours().length + CHART_COLS - 1) / CHART_COLS; }

    private boolean hasShears() {
        // A non-negative inventory index means shears were found.
        return free() || Tailoring.findShears(player().getInventory()) >= 0;
    }

    private boolean hasDye(DyeColor dye) {
        return free() || Tailoring.findDye(player().getInventory(), dye) >= 0;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Animation time for the backdrop; it falls back to 0 without a player.
        float time = (player() != null ? player().tickCount : 0) + partialTick;
        kit.renderBackdrop(g, this.width, this.height, time, PALETTE, fx, fy, W, H);
        kit.drawFrame(g, fx, fy, W, H, PALETTE);
        g.drawString(font, this.title, fx + 14, fy + 12, PALETTE.textMain(), false);
        g.drawString(font, Component.translatable("trnightmare.tailor.subtitle"),
                fx + 14, fy + 24, PALETTE.textDim(), false);

        // channel() also wraps channelIndex, so renderPieces highlights a valid row.
        Channel channel = channel();
        ItemStack stack = stack();
        // A pending colour is previewed on the piece; styles need no preview.
        ArmorTint.preview(channel != null && !channel.style() && pending >= 0 ? stack : null,
                channel != null ? channel.id() : null, pending);

        // The preview must be set before renderPreview draws the player, so the staged colour
        // shows on the model this frame; for a style channel or with nothing staged, a null stack
        // clears it.
        renderPieces(g, mouseX, mouseY);
        renderPreview(g, mouseX, mouseY);
        renderPalette(g, mouseX, mouseY, channel);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The frame kit paints its own backdrop; the vanilla blur must not layer over it.
    }

    /**
     * Left panel. mouseClicked mirrors its geometry with px + 4 and widths 116 (w - 8) and 110 (w
     * - 14).
     */
    private void renderPieces(GuiGraphics g, int mouseX, int mouseY) {
        int x = fx + 10, y = fy + 46, w = 124;
        kit.drawPanel(g, x, y, w, 180, PALETTE);
        g.drawString(font, Component.translatable("trnightmare.tailor.pieces"),
                x + 8, y + 7, PALETTE.textMain(), false);
        List<EquipmentSlot> slots = slots();
        int ry = y + 20;
        if (slots.isEmpty()) {
            g.drawString(font, Component.translatable("trnightmare.tailor.none"),
                    x + 8, ry + 3, PALETTE.textDim(), false);
            return;
        }
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = player().getItemBySlot(slots.get(i));
            // The hit test only drives the hover highlight; selection is handled in mouseClicked.
            boolean hit = mouseX >= x + 4 && mouseX < x + w - 4 && mouseY >= ry && mouseY < ry + ROW + 2;
            kit.drawRow(g, x + 4, ry, w - 8, ROW + 2, i == slotIndex, hit, PALETTE);
            g.renderItem(stack, x + 6, ry + 1);
            g.drawString(font, trim(stack.getHoverName().getString(), w - 34), x + 24, ry + 5,
                    PALETTE.textMain(), false);
            // 18 px per piece, the step colourTop multiplies by the number of slots.
            ry += ROW + 3;
        }
        // The 4-px gap plus the 12-px header make up the +16 in colourTop.
        ry += 4;
        List<Channel> channels = channels();
        boolean styled = channels.stream().anyMatch(Channel::style);
        g.drawString(font, Component.translatable(styled
                        ? "trnightmare.tailor.options" : "trnightmare.tailor.colors"),
                x + 8, ry, PALETTE.textMain(), false);
        ry += 12;
        // The list scrolls once it outgrows the space between its header and the panel bottom.
        int rows = colourRows();
        // Clamps after list changes. Example: 9 channels in 5 rows allow scroll 0..4; fewer
        // channels than rows clamp to 0.
        colourScroll = Math.max(0, Math.min(colourScroll, channels.size() - rows));
        boolean scrolls = channels.size() > rows;
        // Rows give up 6 px so they do not overlap the bar at x + w - 8.
        int rowWidth = scrolls ? w - 14 : w - 8;
        int top = ry;
        int end = Math.min(channels.size(), colourScroll + rows);
        for (int i = colourScroll; i < end; i++) {
            Channel channel = channels.get(i);
            boolean hit = mouseX >= x + 4 && mouseX < x + 4 + rowWidth && mouseY >= ry && mouseY < ry + 15;
            kit.drawRow(g, x + 4, ry, rowWidth, 15, i == channelIndex, hit, PALETTE);
            if (channel.style()) {
                // A style is display-only here — there is nothing staged, so it shows what IS.
                g.drawString(font, trim(channel.label() + ": "
                        + channel.choices().get(currentStyle(channel)), rowWidth - 8),
                        x + 8, ry + 4, PALETTE.textMuted(), false);
            } else {
                // While staging, the selected row previews the staged colour.
                int shown = i == channelIndex && pending >= 0 ? pending : current(channel);
                // A black fill one pixel larger frames the 9×7 swatch.
                g.fill(x + 7, ry + 3, x + 18, ry + 12, 0xFF000000);
                g.fill(x + 8, ry + 4, x + 17, ry + 11, 0xFF000000 | shown);
                g.drawString(font, trim(channel.label(), rowWidth - 24), x + 22, ry + 4,
                        PALETTE.textMuted(), false);
            }
            // 15-px rows plus a 1-px gap, the pitch used by colourRows, colourBarHeight and the
            // click loop.
            ry += 16;
        }
        if (scrolls) {
            kit.drawScrollBar(g, x + w - 8, top, colourBarHeight(rows), channels.size(),
                    rows, colourScroll, PALETTE);
        }
    }

    /**
     * Panel top, 20-px header, 18 px per piece, then 16 for the gap and channel header. Example:
     * two pieces give fy + 118.
     */
    private int colourTop() { return fy + 46 + 20 + slots().size() * 18 + 16; }

    /**
     * Fits 16-px rows above fy + H - 14. With colourTop at fy + 118: (222 - 118 + 1) / 16 = 6
     * rows; it never drops below 1.
     */
    private int colourRows() {
        return Math.max(1, (fy + H - 14 - colourTop() + 1) / 16);
    }

    /**
     * The last row has no trailing gap: 6 rows give 95 px.
     */
    private static int colourBarHeight(int rows) { return rows * 16 - 1; }

    /**
     * Thumb size follows the visible share, with a minimum of 18. Example: 6 of 10 rows on a 95-px
     * bar give round(0.6 × 95) = 57.
     */
    private static int colourThumb(int height, int total, int rows) {
        return Math.max(18, Math.round((float) rows / total * height));
    }

    /** Grabbing the bar steers the list directly; a click off the thumb centres it under the cursor. */
    private void grabColourBar(double mouseY, int total, int rows) {
        // Callers pass total > rows, so the total - rows divisor below is never zero.
        int top = colourTop();
        int height = colourBarHeight(rows);
        int thumb = colourThumb(height, total, rows);
        float thumbY = top + (float) colourScroll / (total - rows) * Math.max(1, height - thumb);
        // A press on the thumb keeps its offset; a press elsewhere grabs the thumb centre, so the
        // thumb jumps to centre on the cursor.
        colourBarGrab = mouseY >= thumbY && mouseY < thumbY + thumb
                ? (float) (mouseY - thumbY) : thumb / 2.0F;
        colourBarHeld = true;
        // Applies the new position at once, without waiting for a drag event.
        dragColourBar(mouseY);
    }

    private void dragColourBar(double mouseY) {
        int total = channels().size();
        int rows = colourRows();
        if (total <= rows) return;
        int height = colourBarHeight(rows);
        int travel = Math.max(1, height - colourThumb(height, total, rows));
        // Maps the cursor onto the thumb's travel. Example: 38 px of travel, cursor 19 px past the
        // grab origin gives t 0.5, and with 4 hidden rows scroll becomes round(2.0) = 2.
        float t = Math.max(0.0F, Math.min(1.0F, (float) (mouseY - colourTop() - colourBarGrab) / travel));
        colourScroll = Math.round(t * (total - rows));
    }

    private void renderPreview(GuiGraphics g, int mouseX, int mouseY) {
        int x = fx + 140, y = fy + 46, w = 104, h = 180;
        kit.drawPanel(g, x, y, w, h, PALETTE);
        LocalPlayer player = player();
        // Upright pose with a slight downward camera tilt; the player's rotations are
        // temporarily replaced by the drag-controlled facing and restored afterwards.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(0.08F);
        pose.mul(camera);
        // Current and previous-tick rotations are both saved, because the renderer interpolates
        // between them.
        float bodyRot = player.yBodyRot, bodyRotO = player.yBodyRotO;
        float yRot = player.getYRot(), yRotO = player.yRotO;
        float xRot = player.getXRot(), xRotO = player.xRotO;
        float headRot = player.yHeadRot, headRotO = player.yHeadRotO;
        // Adding 180 turns the model toward the viewer; facing adds the dragged offset, 25 degrees
        // at first.
        player.yBodyRot = 180.0F + facing;
        player.yBodyRotO = 180.0F + facing;
        player.setYRot(180.0F + facing);
        player.yRotO = 180.0F + facing;
        player.setXRot(0.0F);
        player.xRotO = 0.0F;
        player.yHeadRot = 180.0F + facing;
        player.yHeadRotO = 180.0F + facing;
        // Clipped 3 px inside the panel so the model cannot paint over its border.
        g.enableScissor(x + 3, y + 3, x + w - 3, y + h - 3);
        try {
            // Feet sit 22 px above the panel bottom, leaving room for the drag hint at y + h - 12.
            InventoryScreen.renderEntityInInventory(g, x + w / 2.0F, y + h - 22, 62.0F,
                    new Vector3f(0.0F, 0.0F, 0.0F), pose, camera, player);
        } finally {
            // Restoring in finally keeps the real player rotation even if rendering throws.
            g.disableScissor();
            player.yBodyRot = bodyRot;
            player.yBodyRotO = bodyRotO;
            player.setYRot(yRot);
            player.yRotO = yRotO;
            player.setXRot(xRot);
            player.xRotO = xRotO;
            player.yHeadRot = headRot;
            player.yHeadRotO = headRotO;
        }
        g.drawCenteredString(font, Component.translatable("trnightmare.tailor.drag"),
                x + w / 2, y + h - 12, PALETTE.textDim());
    }

    /**
     * Right panel. It shows a choice list for a style channel; otherwise the chart, dye strip,
     * skin grid, staged block and buttons.
     */
    private void renderPalette(GuiGraphics g, int mouseX, int mouseY, @Nullable Channel channel) {
        int x = fx + 250, y = fy + 46, w = 132, h = 180;
        kit.drawPanel(g, x, y, w, h, PALETTE);
        // Centres the 120-px chart: (132 - 120) / 2 puts it 6 px in.
        int cx = x + (w - CHART_COLS * CELL) / 2, cy = y + 20;
        g.drawString(font, channel != null ? Component.literal(channel.label())
                : Component.translatable("trnightmare.tailor.none"), x + 8, y + 7, PALETTE.textMain(), false);

        // Styles swap the chart for a list of their choices.
        if (channel != null && channel.style()) {
            // Rows step 16 px from cy, as in the style hit test in mouseClicked.
            int current = currentStyle(channel);
            int rowY = cy;
            for (int i = 0; i < channel.choices().size(); i++) {
                boolean hit = over(mouseX, mouseY, x + 8, rowY, w - 16, 15);
                kit.drawRow(g, x + 8, rowY, w - 16, 15, i == current, hit, PALETTE);
                g.drawString(font, trim(channel.choices().get(i), w - 26), x + 13, rowY + 4,
                        PALETTE.textMain(), false);
                rowY += 16;
            }
            g.drawString(font, Component.translatable("trnightmare.tailor.style_free"),
                    x + 8, fy + H - 24, PALETTE.textDim(), false);
            return;
        }
        // The inclusive bound draws one row more than CHART_ROWS, the grey ramp, making 10 rows
        // and 50 px.
        for (int row = 0; row <= CHART_ROWS.length; row++) {
            for (int col = 0; col < CHART_COLS; col++) {
                int px = cx + col * CELL, py = cy + row * CELL;
                g.fill(px, py, px + CELL, py + CELL, 0xFF000000 | chart(row, col));
            }
        }
        // One empty cell below the chart: cy + 55.
        int dy = cy + (CHART_ROWS.length + 1) * CELL + CELL;
        // Integer division: the sixteen dye colours give 120 / 16 = 7 px each, a 112-px strip.
        int dw = CHART_COLS * CELL / DyeColor.values().length;
        for (DyeColor dye : DyeColor.values()) {
            // Placed by dye id, which mouseClicked inverts with DyeColor.byId; width dw - 1 leaves
            // a 1-px gap.
            int px = cx + dye.getId() * dw;
            g.fill(px, dy, px + dw - 1, dy + 8, 0xFF000000 | dye.getTextureDiffuseColor());
        }
        // Colours sampled from the player's skin.
        int[] skin = skinColours();
        // Without skin colours, the staged block starts right below the dye strip.
        int sy = dy + 14;
        if (skin.length > 0) {
            g.drawString(font, Component.translatable("trnightmare.tailor.from_skin"),
                    cx, dy + 11, PALETTE.textDim(), false);
            int top = skinTop(dy);
            for (int i = 0; i < skin.length; i++) {
                // Row-major, 24 per row, laid out like the chart.
                int px = cx + i % CHART_COLS * CELL, py = top + i / CHART_COLS * CELL;
                g.fill(px, py, px + CELL, py + CELL, 0xFF000000 | skin[i]);
            }
            sy = top + skinRows() * CELL + 3;
        }
        // With no channel the colour areas are still drawn, but there is no staged block or
        // buttons.
        if (channel == null) return;

        // Staged-colour block: a swatch, the ingredient it costs, the shears reminder.
        int shown = pending >= 0 ? pending : current(channel);
        g.fill(x + 8, sy, x + 30, sy + 22, 0xFF000000);
        g.fill(x + 9, sy + 1, x + 29, sy + 21, 0xFF000000 | shown);
        // Six hex digits of the opaque RGB value shown.
        g.drawString(font, String.format("#%06X", shown), x + 36, sy + 2, PALETTE.textMuted(), false);
        if (pending >= 0) {
            // The nearest dye to the staged colour is the one apply requires; the cost turns
            // positive or negative depending on whether the player has it.
            DyeColor dye = Tailoring.nearestDye(pending);
            boolean have = hasDye(dye);
            g.renderItem(new ItemStack(DyeItem.byColor(dye)), x + 34, sy + 10);
            Component cost = free() ? Component.translatable("trnightmare.tailor.free")
                    : Component.translatable("trnightmare.tailor.cost",
                            Component.translatable("color.minecraft." + dye.getName()));
            g.drawString(font, trim(cost.getString(), w - 62), x + 52, sy + 14,
                    have ? PALETTE.positiveColor() : PALETTE.negativeColor(), false);
        }
        int ly = sy + 30;
        boolean shears = hasShears();
        g.drawString(font, Component.translatable(shears
                        ? "trnightmare.tailor.shears_ok" : "trnightmare.tailor.shears_missing"),
                x + 8, ly, shears ? PALETTE.positiveColor() : PALETTE.negativeColor(), false);
        // Two buttons of (132 - 20) / 2 = 56 px with a 4-px gap, at the same position mouseClicked
        // tests.
        int by = fy + H - 34, bw = (w - 20) / 2;
        // Same condition that mouseClicked checks before sending an apply packet.
        boolean canApply = pending >= 0 && shears && hasDye(Tailoring.nearestDye(pending));
        // Reset only when the piece carries its own tint for this channel.
        boolean canReset = shears && Tailoring.color(stack(), channel.id()) != null;
        kit.drawButton(g, x + 8, by, bw, 16, canApply,
                over(mouseX, mouseY, x + 8, by, bw, 16),
                Component.translatable("trnightmare.tailor.apply").getString(), PALETTE);
        kit.drawButton(g, x + 12 + bw, by, bw, 16, canReset,
                over(mouseX, mouseY, x + 12 + bw, by, bw, 16),
                Component.translatable("trnightmare.tailor.reset").getString(), PALETTE);
    }

    /** Tone map: rows of hues at set saturation and brightness, the last row runs white→black. */
    private static int chart(int row, int col) {
        // Grey ramp: col 0 gives 255, col 23 gives 0, col 11 gives round(255 × 12/23) = 133.
        if (row >= CHART_ROWS.length) {
            int g = Math.round(255 * (1.0F - col / (float) (CHART_COLS - 1)));
            return (g << 16) | (g << 8) | g;
        }
        // Hue col / 24 runs from red to one step short of red again, e.g. col 12 is cyan; the mask
        // drops the alpha HSBtoRGB sets.
        return Color.HSBtoRGB(col / (float) CHART_COLS, CHART_ROWS[row][0], CHART_ROWS[row][1]) & 0xFFFFFF;
    }

    private boolean over(double mx, double my, int x, int y, int w, int h) {
        // Half-open on the right and bottom, so neighbouring rows never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private String trim(String text, int width) {
        // Cuts the text to leave room for the ".." so the result stays within width.
        return font.width(text) <= width ? text
                : font.plainSubstrByWidth(text, width - font.width("..")) + "..";
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; the tests below run in order, and the first match
        // consumes the click.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // py starts at the first piece row, 20 px below the panel top as in renderPieces.
        int px = fx + 10, py = fy + 46 + 20;
        List<EquipmentSlot> slots = slots();
        for (int i = 0; i < slots.size(); i++) {
            if (over(mouseX, mouseY, px + 4, py, 116, ROW + 2)) { select(i, 0); return true; }
            py += ROW + 3;
        }
        // The same 4 + 12 step renderPieces takes before the channel rows.
        py += 4 + 12;
        List<Channel> channels = channels();
        int rows = colourRows();
        boolean scrolls = channels.size() > rows;
        // A 6-px strip at the panel's right edge, spanning the bar's height, counts as the scroll
        // bar.
        if (scrolls && over(mouseX, mouseY, px + 124 - 9, py, 6, colourBarHeight(rows))) {
            grabColourBar(mouseY, channels.size(), rows);
            return true;
        }
        int end = Math.min(channels.size(), colourScroll + rows);
        for (int i = colourScroll; i < end; i++) {
            if (over(mouseX, mouseY, px + 4, py, scrolls ? 110 : 116, 15)) {
                // Keeps the slot, so select leaves colourScroll alone but drops any staged colour.
                select(slotIndex, i); return true;
            }
            py += 16;
        }
        int x = fx + 250, w = 132;
        int cx = x + (w - CHART_COLS * CELL) / 2, cy = fy + 46 + 20;
        // A non-null channel means the stack is non-empty, so slot() below is non-null.
        Channel picked = channel();
        if (picked != null && picked.style()) {
            int rowY = cy;
            for (int i = 0; i < picked.choices().size(); i++) {
                if (over(mouseX, mouseY, x + 8, rowY, w - 16, 15)) {
                    // A style choice is sent at once with no shears or dye check here, and pending
                    // is left as it is.
                    PacketDistributor.sendToServer(new TailorStylePacket(slot().getName(), picked.id(), i));
                    click();
                    return true;
                }
                rowY += 16;
            }
        } else if (over(mouseX, mouseY, cx, cy, CHART_COLS * CELL, (CHART_ROWS.length + 1) * CELL)) {
            // Integer cell coordinates; the bottom row index equals CHART_ROWS.length and picks
            // from the grey ramp. Example: 12 px right and 7 px down give col 2, row 1.
            pending = chart((int) ((mouseY - cy) / CELL), (int) ((mouseX - cx) / CELL));
            click();
            return true;
        } else {
            int dy = cy + (CHART_ROWS.length + 1) * CELL + CELL;
            int dw = CHART_COLS * CELL / DyeColor.values().length;
            if (over(mouseX, mouseY, cx, dy, dw * DyeColor.values().length, 8)) {
                // Column index becomes dye id; the tested width dw × 16 keeps it in 0..15.
                pending = DyeColor.byId((int) ((mouseX - cx) / dw)).getTextureDiffuseColor() & 0xFFFFFF;
                click();
                return true;
            }
            int[] skin = skinColours();
            if (skin.length > 0 && over(mouseX, mouseY, cx, skinTop(dy), CHART_COLS * CELL, skinRows() * CELL)) {
                // Row-major index into the skin grid. A click past the last colour in a partial
                // row is consumed without staging.
                int index = (int) ((mouseY - skinTop(dy)) / CELL) * CHART_COLS
                        + (int) ((mouseX - cx) / CELL);
                if (index < skin.length) { pending = skin[index]; click(); }
                return true;
            }
            Channel channel = channel();
            int by = fy + H - 34, bw = (w - 20) / 2;
            // Same guard as canApply in renderPalette.
            if (channel != null && over(mouseX, mouseY, x + 8, by, bw, 16) && pending >= 0 && hasShears()
                    && hasDye(Tailoring.nearestDye(pending))) {
                PacketDistributor.sendToServer(new TailorPacket(slot().getName(), channel.id(), pending, false));
                // The local preview stops; the tint shown afterwards comes from the stack.
                pending = -1; // the staged preview ends once the colour is sent
                click();
                return true;
            }
            // Same guard as canReset; the packet below asks for a reset rather than a colour, so
            // the colour value is 0.
            if (channel != null && over(mouseX, mouseY, x + 12 + bw, by, bw, 16) && hasShears()
                    && Tailoring.color(stack(), channel.id()) != null) {
                // Back to the definition's shade.
                PacketDistributor.sendToServer(new TailorPacket(slot().getName(), channel.id(), 0, true));
                pending = -1;
                click();
                return true;
            }
        }
        // A press anywhere in the preview panel starts rotation; it is reached only if no palette
        // control took the click.
        if (over(mouseX, mouseY, fx + 140, fy + 46, 104, 180)) {
            dragging = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (colourBarHeld) { dragColourBar(mouseY); return true; }
        if (dragging) {
            // Two degrees per pixel of horizontal drag; facing is not bounded, since angles wrap
            // in rendering.
            facing += (float) dragX * 2.0F;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends both drags, whatever button or position.
        dragging = false;
        colourBarHeld = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel over the left panel moves the channel list one row per event, whatever the
        // scroll amount.
        if (over(mouseX, mouseY, fx + 10, fy + 46, 124, 180)) {
            int most = Math.max(0, channels().size() - colourRows());
            colourScroll = Math.max(0, Math.min(most, colourScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void select(int slot, int channel) {
        // Scroll resets only when the slot changes, since another piece has a different channel
        // list.
        if (slot != slotIndex) colourScroll = 0;
        slotIndex = slot;
        channelIndex = channel;
        pending = -1; // a staged colour belongs to the previously selected channel
        click();
    }

    private void click() {
        // Played through the UI sound path at normal pitch, for every consumed selection or
        // staging click.
        this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
