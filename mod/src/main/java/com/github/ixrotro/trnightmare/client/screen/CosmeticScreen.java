/*
 * Client screen that shows a player's cosmetic settings next to a live preview, built from server
 * snapshot packets and answering with action packets. receive() merges each snapshot into an open
 * screen or opens a new one; apply() copies the values, keeps local edits still in flight, and
 * rebuilds the visible tab list. Every frame and every click rebuild the same list of Hit
 * rectangles for the current tab, so what is drawn and what is clicked always agree. Stepped edits
 * go out after a pause from tick(), and static preview flags are set only around the player's
 * render so renderer hooks can tell the preview apart.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.CosmeticKeybinds;
import com.github.ixrotro.trnightmare.client.vfx.DragonScaleClientState;
import com.github.ixrotro.trnightmare.client.vfx.DragonScaleFaceFit;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.necro.NecroUndeadEntity;
import com.github.ixrotro.trnightmare.feature.cosmetic.CosmeticColor;
import com.github.ixrotro.trnightmare.feature.cosmetic.CosmeticOptions;
import com.github.ixrotro.trnightmare.feature.cosmetic.DragonScaleCosmetics;
import com.github.ixrotro.trnightmare.feature.cosmetic.NecroCosmetics;
import com.github.ixrotro.trnightmare.feature.cosmetic.TakeOverCosmetics;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticAdjust;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.DragonFormTypes;
import com.github.ixrotro.trnightmare.feature.dragon.form.Dragonification;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.CosmeticSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2server.CosmeticActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.RaceCosmeticActionPacket;
import com.github.ixrotro.trnightmare.registry.entity.NecronomiconRegistration;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Keeps nearly all of its state per instance. The preview flags below are static so entity
 * renderers can query them through the static accessors without holding a reference to the screen.
 */
public class CosmeticScreen extends Screen {
    /**
     * Text and status colors are full ARGB with an opaque alpha byte, so they can be passed
     * straight to drawString and fill.
     */
    private static final int TEXT_MAIN = 0xFFFFF8F0;
    private static final int TEXT_MUTED = 0xFFD8CCE8;
    private static final int TEXT_DIM = 0xFF948AA8;
    private static final int POSITIVE = 0xFFA6F0C8;
    private static final int NEGATIVE = 0xFFFF8E9E;
    private static final int WARNING = 0xFFFFD27D;
    /**
     * Layout metrics in GUI pixels. HEADER and FOOTER are cut from the frame height to give the
     * body, LIST_W is the section list width, ROW_H the pitch of a section row, CHIP_H the height
     * of every button-like hit, and CONTROLS_H the strip kept free at the bottom of the stage for
     * the view controls.
     */
    private static final int HEADER = 42;
    private static final int FOOTER = 22;
    private static final int LIST_W = 92;
    private static final int ROW_H = 17;
    private static final int CHIP_H = 13;
    private static final int GAP = 3;
    private static final int CONTROLS_H = 24;

    /**
     * Preview yaw targets in degrees. They are always passed through nearest(), so turning to
     * front or back takes the short way round. MAX_ZOOM is also the zoom both face adjusters jump
     * to when they open.
     */
    private static final float FRONT_YAW = 20F;
    private static final float BACK_YAW = 200F;
    private static final float MAX_ZOOM = 2.4F;

    /**
     * Animation lengths in milliseconds, each compared against a difference of Util.getMillis()
     * stamps: frame open fade, tab swap slide, chip pop, stage flash ring and toast lifetime.
     */
    private static final long OPEN_MS = 450L;
    private static final long SWAP_MS = 280L;
    private static final long POP_MS = 220L;
    private static final long FLASH_MS = 520L;
    private static final long TOAST_MS = 3600L;

    /**
     * Hit kinds. Every Hit carries one of these, and renderOptions and mouseClicked both switch on
     * it. Plain CHIP hits have no case of their own in renderOptions and are drawn by its default
     * branch; CONTROL hits are drawn by renderStage instead.
     */
    private static final int LABEL = 0;
    private static final int CHIP = 1;
    private static final int TOGGLE = 2;
    private static final int ALL = 3;
    private static final int HEADING = 4;
    private static final int CONTROL = 5;
    private static final int R_TITLE = 6;
    private static final int R_SHOW = 7;
    private static final int R_CHIP = 8;
    private static final int R_LINE = 9;
    private static final int C_SWATCH = 10;
    private static final int C_CELL = 11;
    private static final int C_DEFAULT = 12;
    private static final int C_NONE = 13;
    private static final int R_OUTLINE = 14;
    private static final int C_SKIN = 15;
    private static final int A_TOGGLE = 16;
    private static final int A_STEP = 17;
    private static final int A_VALUE = 18;
    private static final int A_RESET = 19;
    private static final int A_BOX = 20;
    private static final int A_HINT = 21;

    /**
     * Kinds for the opacity slider and the face-fit rows. They are used exactly like the kinds
     * above and only sit in a separate number range.
     */
    private static final int S_SLIDER = 60;
    private static final int S_DEFAULT = 61;
    private static final int F_TOGGLE = 62;
    private static final int F_STEP = 63;
    private static final int F_VALUE = 64;
    private static final int F_RESET = 65;
    private static final int F_AUTO = 66;

    /**
     * Negative group shared by all face-fit hits. Race cosmetic hits use section * 64 + def index,
     * which is never negative, so the group keeps their animation keys apart; the face handlers
     * never look up a def from it.
     */
    private static final int SCALE_GROUP = -7;
    private static final String SCALE_FACE_ID = "trnightmare:dragon_scale_face";
    /**
     * Maps option slot DRAGON_SCALE_TARGET + 1 + i to the field number DragonScaleCosmetics.slot
     * expects. The order is not ascending (field 7 comes after 10), so option i is not field i.
     */
    private static final int[] SCALE_FIELDS = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 7, 11};
    /**
     * ADJUST_SEND_MS is how long an edit must rest before tick() or flushOptions sends it.
     * ADJUST_HOLD_MS sets how long a local option value overrides snapshots: flushOptions forgets
     * it after HOLD + 300 ms, which matches the 1800 ms window apply() uses for adjust arrays.
     */
    private static final long ADJUST_SEND_MS = 300L;
    private static final long ADJUST_HOLD_MS = 1500L;
    /**
     * Translation key suffixes for the seven adjust axes, indexed like the adjust arrays;
     * adjustText formats by the same index.
     */
    private static final String[] ADJUST_AXES = {"x", "y", "z", "scale", "pitch", "yaw", "roll"};

    /**
     * The color chart has CHART_COLS hue steps across. Each CHART_ROWS entry is a {saturation,
     * brightness} pair for Color.HSBtoRGB: saturation rises across the first rows, then brightness
     * falls. chartColor appends one greyscale row below them.
     */
    private static final int CHART_COLS = 24;
    private static final float[][] CHART_ROWS = {
            {0.20F, 1F}, {0.38F, 1F}, {0.58F, 1F}, {0.80F, 1F}, {1.00F, 1F},
            {1.00F, 0.78F}, {1.00F, 0.58F}, {1.00F, 0.40F}, {1.00F, 0.24F},
    };

    /**
     * Preview poses. The value indexes POSES for the control label, and previewPose(entity) hands
     * it to the renderer.
     */
    private static final int POSE_STAND = 0;
    private static final int POSE_SWIM = 1;
    private static final int POSE_FLY = 2;
    private static final String[] POSES = {"Stand", "Swim", "Fly"};

    /**
     * ENTITY_Z lifts the entity render above the stage fills. OVERLAY_Z sits above that, so the
     * flash ring, toast, controls and tooltip always cover the model.
     */
    private static final float MIN_ZOOM = 0.5F;
    private static final float ENTITY_Z = 1000F;
    private static final float OVERLAY_Z = 3000F;

    /**
     * Particle styles. PARTICLES holds the names a def's particles() string is matched against,
     * ignoring case, at the same index as the style.
     */
    private static final int EMBER = 0;
    private static final int MOTE = 1;
    private static final int SPARKLE = 2;
    private static final int DROP = 3;
    private static final int GUST = 4;
    private static final int BUBBLE = 5;
    private static final String[] PARTICLES = {"ember", "mote", "sparkle", "drop", "gust", "bubble"};

    /**
     * Theme presets: edge, accent and support as 24-bit RGB, then a particle style, then the mote
     * colors spawn() picks from at random.
     */
    private static final Theme DAEMON    = new Theme(15911018, 3804714, 13650538, EMBER, 15911018, 13650538, 6953530);
    private static final Theme HARPY     = new Theme(16771248, 9067050, 10475775, MOTE, 16771248, 14196832, 16777215);
    private static final Theme MERFOLK   = new Theme(12124144, 1731194, 7332048, BUBBLE, 12124144, 7332048, 10475775);
    private static final Theme ONI       = new Theme(16767192, 9049124, 16756832, EMBER, 16738890, 16756832, 16769216);
    private static final Theme SLIME     = new Theme(12120319, 2779848, 8382719, BUBBLE, 8378623, 12120319, 4892912);
    private static final Theme BEAST     = new Theme(16769200, 8014368, 15245392, MOTE, 16769200, 15245392, 12089914);
    private static final Theme FOX       = new Theme(16773344, 10103326, 9099519, EMBER, 12118271, 8042751, 16777215);
    private static final Theme SPELLS    = new Theme(15914656, 6969560, 7328767, MOTE, 10479871, 15914656, 16759016);
    private static final Theme SPIRIT    = new Theme(15133951, 5925576, 12120319, SPARKLE, 15133951, 12120319, 13154559);
    private static final Theme DARK      = new Theme(13081599, 5909146, 10378495, EMBER, 11559167, 6958776, 2756160);
    private static final Theme WIND      = new Theme(12124120, 3054180, 15269872, GUST, 14221288, 9103540);
    private static final Theme WATER     = new Theme(12118271, 2779840, 8378623, DROP, 10477823, 4892912, 14743807);
    private static final Theme SPACE     = new Theme(15261951, 3418234, 12098815, SPARKLE, 16777215, 13154559, 16771232);
    private static final Theme FIRE      = new Theme(16767136, 13123610, 16752704, EMBER, 16769152, 16747050, 14169114);
    private static final Theme GODDESS   = new Theme(16773312, 13145646, 16777215, MOTE, 16774344, 16769162, 16777215);
    private static final Theme FAIRY     = new Theme(16767220, 3844234, 12099839, SPARKLE, 16759016, 12124128, 16774304, 13154559);
    private static final Theme DEMON     = new Theme(16748190, 8002100, 11559167, EMBER, 11559167, 16726618, 3803674);
    private static final Theme CHIMERA   = new Theme(16770728, 6961802, 8380592, SPARKLE, 16765530, 10119912, 7332000, 16743018);
    private static final Theme GOBLIN    = new Theme(14217392, 3824158, 11065440, MOTE, 13166736, 9091144, 15259808);
    private static final Theme ELF       = new Theme(15269856, 3045962, 12120264, GUST, 14221280, 9103528);
    private static final Theme LIZARD    = new Theme(14217416, 1989194, 7329952, EMBER, 10479800, 15253600, 3844216);
    private static final Theme WIGHT     = new Theme(15262936, 2763322, 8378623, MOTE, 12120319, 15262936, 5929640);

    /**
     * motes is varargs, so a preset can carry any number of mote colors; spawn and burst pick one
     * uniformly.
     */
    private record Theme(int edge, int accent, int support, int style, int... motes) {}

    /**
     * Gives the chosen pose only while renderPlayer has previewing set, and only for the local
     * player. Every other entity, and the local player in the world render, gets -1.
     */
    public static int previewPose(Entity entity) {
        return previewing && entity == Minecraft.getInstance().player ? previewPose : -1;
    }

    /**
     * Valid only during renderPlayer's entity render and reset in its finally block. previewScales
     * is -1 when no scale element is previewed.
     */
    private static int previewScales = -1;
    private static boolean previewFaceFit;
    private static boolean previewTakeOverFit;

    /**
     * Recomputed by updatePreviewForm on each stage render and cleared in removed().
     */
    @Nullable
    private static RaceCosmeticsClient.Active previewForm;

    /**
     * Same gating as previewPose: the value set in renderPlayer, or -1 outside the preview render
     * or for any other entity.
     */
    public static int previewScales(Entity entity) {
        return previewing && entity == Minecraft.getInstance().player ? previewScales : -1;
    }

    public static boolean previewFaceFit(Entity entity) {
        return previewing && previewFaceFit && entity == Minecraft.getInstance().player;
    }

    public static boolean previewTakeOverFit(Entity entity) {
        return previewing && previewTakeOverFit && entity == Minecraft.getInstance().player;
    }

    /**
     * Returns 23 ints: the 14 take-over option values, then the nine face axes turned back from
     * stored offsets. It is null unless this screen is open, the entity is the local player and
     * the take-over tab is selected. It does not check previewing, so any render of the local
     * player while that tab is open sees it.
     */
    @Nullable
    public static int[] previewTakeOver(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.screen instanceof CosmeticScreen screen) || minecraft.player == null
                || entity != minecraft.player || !screen.takeOverTab()) {
            return null;
        }
        // Slots 0 to 13 hold the take-over options, slots 14 to 22 the face axes.
        int[] out = new int[23];
        for (int i = 0; i < 14; i++) {
            out[i] = screen.value(CosmeticOptions.TAKE_OVER_TARGET + 1 + i);
        }
        // Face values are stored as offsets from faceMin. With faceMin -4 and a stored 6, for
        // example, the axis reads 2 after clamping.
        for (int axis = 0; axis < 9; axis++) {
            out[14 + axis] = TakeOverCosmetics.clampFace(axis,
                    screen.value(CosmeticOptions.TAKE_OVER_FACE + axis)
                            + TakeOverCosmetics.faceMin(axis));
        }
        return out;
    }

    /**
     * Guards the empty list because tab() would throw on an empty tabs list.
     */
    private boolean takeOverTab() {
        if (tabs.isEmpty()) {
            return false;
        }
        CosmeticOptions.Section s = tab().section();
        return s != null && s.id() == CosmeticOptions.TAKE_OVER_SECTION;
    }

    /**
     * The face offsets live at one of two option bases, so every face read and write goes through
     * this method.
     */
    private int faceBase() {
        return takeOverTab() ? CosmeticOptions.TAKE_OVER_FACE : CosmeticOptions.DRAGON_SCALE_FACE;
    }

    /**
     * Starts from a clone of the synced array when it has the PACKED length, otherwise from
     * defaults, so the synced data itself is never changed. It then overlays the fields and face
     * axes being edited for the current target. Null unless this screen is open on the scale tab
     * for the local player.
     */
    @Nullable
    public static int[] previewScaleData(Entity entity, @Nullable int[] synced) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.screen instanceof CosmeticScreen screen) || minecraft.player == null
                || entity != minecraft.player || !screen.scaleTab()) {
            return null;
        }
        int[] out = synced != null && synced.length == DragonScaleCosmetics.PACKED
                ? synced.clone() : DragonScaleCosmetics.defaults();
        int target = screen.value(CosmeticOptions.DRAGON_SCALE_TARGET);
        // choose() writes a new target into values without touching scaleTarget. Until the next
        // snapshot the field slots still hold the old target's values, and this check keeps them
        // from being written into the new target.
        if (target == screen.scaleTarget && target >= 0 && target < DragonScaleCosmetics.TARGETS) {
            for (int i = 0; i < SCALE_FIELDS.length; i++) {
                out[DragonScaleCosmetics.slot(target, SCALE_FIELDS[i])] =
                        screen.value(CosmeticOptions.DRAGON_SCALE_TARGET + 1 + i);
            }
            for (int axis = 0; axis < 9; axis++) {
                // Inherited axes are written as -100 instead of a value.
                out[DragonScaleCosmetics.faceSlot(target, axis)] = screen.scaleFaceInherited(axis)
                        ? -100 : screen.scaleFace(axis);
            }
        }
        return out;
    }

    /**
     * Same structure as takeOverTab, for the dragon-scale section.
     */
    private boolean scaleTab() {
        if (tabs.isEmpty()) {
            return false;
        }
        CosmeticOptions.Section s = tab().section();
        return s != null && s.id() == CosmeticOptions.DRAGON_SCALE_SECTION;
    }

    /**
     * Returns -1 off the scale tab. A target above 0 names an element directly, so target 3
     * previews element 2.
     */
    private int scalePreviewElement() {
        if (!scaleTab()) {
            return -1;
        }
        int target = value(CosmeticOptions.DRAGON_SCALE_TARGET);
        if (target > 0) {
            return target - 1;
        }
        // General mode previews the first known element.
        int known = value(CosmeticOptions.DRAGON_SCALE_KNOWN);
        // For example, a known mask of 0b0100 previews element 2. A mask of 0 falls back to
        // element 0.
        return known == 0 ? 0 : Integer.numberOfTrailingZeros(known);
    }

    /**
     * Take-over targets ask TakeOverCosmetics with the known mask. For the dragon-scale target,
     * choice 0 is never locked and choice c is locked when bit c - 1 of the known mask is clear.
     */
    private boolean scaleLocked(CosmeticOptions.Option option, int choice) {
        if (option.id() == CosmeticOptions.TAKE_OVER_TARGET) {
            return !TakeOverCosmetics.targetAllowed(value(CosmeticOptions.TAKE_OVER_KNOWN), choice);
        }
        // For example, known = 0b101 unlocks choices 1 and 3 and locks choice 2.
        return option.id() == CosmeticOptions.DRAGON_SCALE_TARGET
                && choice > 0 && (value(CosmeticOptions.DRAGON_SCALE_KNOWN) >> (choice - 1) & 1) == 0;
    }

    /**
     * Entry point for every snapshot. An open screen merges it and closes itself once no tab
     * applies. Otherwise a screen opens only when the packet asks for it and at least one tab is
     * active. In both empty cases the player gets the "none" message.
     */
    public static void receive(CosmeticSnapshotPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof CosmeticScreen screen) {
            screen.apply(packet);
            if (!screen.hasTabs()) {
                screen.onClose();
                noCosmetics(minecraft);
            }
        } else if (packet.open()) {
            CosmeticScreen created = new CosmeticScreen(packet);
            if (created.hasTabs()) {
                minecraft.setScreen(created);
            } else {
                noCosmetics(minecraft);
            }
        }
    }

    /**
     * Sent with overlay true, so it appears above the hotbar rather than in chat.
     */
    private static void noCosmetics(Minecraft minecraft) {
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    Component.translatable("trnightmare.cosmetic.none"), true);
        }
    }

    /**
     * One stage particle in stage-local coordinates, relative to the stage's top-left corner. px
     * and py are the previous tick's position, used to interpolate in renderMotes; age and life
     * count ticks.
     */
    private static final class Mote {
        private float x;
        private float y;
        private float px;
        private float py;
        private float vx;
        private float vy;
        private int age;
        private int life;
        private int color;
        private int size;
        private int style;
    }

    /**
     * One laid-out rectangle plus what it edits. group is -1 for plain options and section * 64 +
     * def index for race hits. option is an option id, a def option index or an axis. choice is a
     * choice index, a step sign, an RGB color or an expand key, depending on kind. The shorter
     * constructor fills group with -1.
     */
    private record Hit(int kind, int x, int y, int w, int h, int group, int option, int choice, String text) {
        Hit(int kind, int x, int y, int w, int h, int option, int choice, String text) {
            this(kind, x, y, w, h, -1, option, choice, text);
        }

        /**
         * Layouts are rebuilt every frame and every click, so this key, not the Hit instance, is
         * what hoverAnim, selectAnim and pops follow from one frame to the next.
         */
        int key() {
            // Plain and race chips share one identity kind; chart cells ignore their color.
            return Objects.hash(kind == CHIP || kind == R_CHIP ? CHIP : kind,
                    group, option, kind == C_CELL ? 0 : choice);
        }
    }

    /**
     * section is null for race tabs built only from defs. back makes the preview face rear-ish and
     * zoom out to 0.75. pose is the initial preview pose.
     */
    private record Tab(String title, Theme theme, @Nullable CosmeticOptions.Section section,
                       List<CosmeticDef> defs, boolean back, int pose) {}

    private final Random rng = new Random();
    private final List<Mote> motes = new ArrayList<>();
    /**
     * Hover and selection progress per hit key, each eased toward 0 or 1 by approach().
     */
    private final Map<Integer, Float> hoverAnim = new HashMap<>();
    private final Map<Integer, Float> selectAnim = new HashMap<>();
    /**
     * Start time of each running pop animation per hit key; pop() removes the entry once POP_MS
     * has passed.
     */
    private final Map<Integer, Long> pops = new HashMap<>();
    /**
     * The displayed theme colors as float RGB channels, eased toward the current tab's theme on
     * each frame.
     */
    private final float[] edgeC = new float[3];
    private final float[] accentC = new float[3];
    private final float[] supportC = new float[3];

    /**
     * allTabs is built once per screen from the static section and def lists. tabs is the subset
     * active for this player and is replaced only by refreshTabs.
     */
    private final List<Tab> allTabs = buildTabs();
    private List<Tab> tabs = List.of();

    /**
     * Static, so a reopened screen returns to the tab that was last focused, matched by title.
     */
    private static String lastSection = "";
    /**
     * Hover easing per tab index; refreshTabs reallocates it whenever the tab list changes.
     */
    private float[] rowHover = new float[0];
    /**
     * Race cosmetic state keyed by def id string: shown flag, outline flag and option values, all
     * filled from the snapshot's race compound.
     */
    private final Map<String, int[]> raceValues = new HashMap<>();
    private final Map<String, Boolean> raceOn = new HashMap<>();
    private final Map<String, Boolean> raceOutline = new HashMap<>();
    /**
     * adjusts holds the local adjust arrays, adjustSent the last value sent per axis, and
     * adjustEdited the time of the last local edit. apply() uses that time to keep snapshots from
     * overwriting fresh edits.
     */
    private final Map<String, int[]> adjusts = new HashMap<>();
    private final Map<String, int[]> adjustSent = new HashMap<>();
    private final Map<String, Long> adjustEdited = new HashMap<>();
    /**
     * Pending plain option edits: the local value, the last value sent and the edit time.
     * flushOptions and apply() clear all three together.
     */
    private final Map<Integer, Integer> optionLocal = new HashMap<>();
    private final Map<Integer, Integer> optionSent = new HashMap<>();
    private final Map<Integer, Long> optionEdited = new HashMap<>();
    /**
     * The slider being dragged. While it is set, tick() does not flush, so the value goes out once
     * on release.
     */
    @Nullable private Hit sliding;
    /**
     * Target option values seen in the last apply(), compared against the next snapshot to detect
     * a target change.
     */
    private int scaleTarget = -1;
    private int takeOverTarget = -1;
    /**
     * Id of the one open adjuster: a def id string or SCALE_FACE_ID, or null when none is open.
     */
    @Nullable private String adjusting;

    /**
     * Option values indexed by option id, taken from the snapshot; value() reads 0 for any id
     * outside this array.
     */
    private int[] values = new int[0];
    /**
     * Identity fields copied from each snapshot. They drive active(), the header text and the lock
     * checks.
     */
    private int clan;
    private boolean royal;
    private boolean chimera;
    private int looks;
    /**
     * -1 until the first snapshot has arrived.
     */
    private int union = -1;
    /**
     * Index into tabs, not into allTabs.
     */
    private int section;
    private int listScroll;
    /**
     * optScroll eases toward optScrollTarget; render() clamps the target to maxScroll on each
     * frame.
     */
    private float optScroll;
    private float optScrollTarget;
    /**
     * Horizontal slide offset of the options panel, recomputed each frame from the open and swap
     * animations and added to every hit x.
     */
    private int optDx;
    /**
     * Height of the last layout built; maxScroll and the scroll bar depend on it, so it reflects
     * whichever tab was laid out last.
     */
    private int contentHeight;
    /**
     * NaN makes the first renderSections snap the highlight to its row instead of sliding in from
     * 0.
     */
    private float highlightY = Float.NaN;
    private float yaw = FRONT_YAW;
    private float shownYaw = FRONT_YAW;
    private float zoom = 1F;
    private float shownZoom = 1F;
    private boolean spin;
    private int pose = POSE_STAND;
    /**
     * Expand key of the color row whose chart is open; Integer.MIN_VALUE when none is open.
     */
    private int expandedColor = Integer.MIN_VALUE;
    private boolean dragging;

    /**
     * False until the first blendColors call, which copies the theme directly instead of blending
     * from black.
     */
    private boolean colorsReady;
    /**
     * Null until a chart first asks for it; after that it stays cached for the screen's life, even
     * when empty.
     */
    @Nullable
    private int[] skinPalette;
    /**
     * 0 marks the first frame, which gets a dt of 0.
     */
    private long lastFrame;
    /**
     * Idle sway of the preview begins 2.5 s after this stamp.
     */
    private long lastInteract = Util.getMillis();
    private final long openedAt = Util.getMillis();
    private long sectionAt;
    private long flashAt;
    /**
     * Stage-local feet and center heights saved by the last renderStage for spawn() and burst();
     * these starting values cover ticks before the first render.
     */
    private float feetLocal = 120F;
    private float centerLocal = 80F;
    /**
     * Client ticks since open; render adds partialTick to it for smooth wave timing.
     */
    private int ticks;
    /**
     * The current toast message and when it started; renderToast clears it after TOAST_MS.
     */
    @Nullable private Component notice;
    private long noticeAt;

    /**
     * Created in init(), which runs before the first render.
     */
    private NightmareFrameKit kit;
    /**
     * Frame and panel geometry, all set in init() from the window size.
     */
    private int frameX;
    private int frameY;
    private int frameW;
    private int frameH;
    private int bodyY;
    private int bodyH;
    private int listX;
    private int stageX;
    private int stageW;
    private int optX;
    private int optW;

    /**
     * apply() runs first so tabs exists. With no tabs the view defaults stay as they are and
     * receive() never shows the screen. Otherwise yaw, pose and zoom start from the selected tab,
     * with zoom 0.75 for back tabs.
     */
    public CosmeticScreen(CosmeticSnapshotPacket packet) {
        super(Component.literal("Cosmetics"));
        apply(packet);
        sectionAt = openedAt;
        if (tabs.isEmpty()) {
            return;
        }
        yaw = facingFor(tab());
        shownYaw = yaw;
        pose = tab().pose();
        zoom = tab().back() ? 0.75F : 1F;
        shownZoom = zoom;
    }

    /**
     * Filters allTabs through active() and does nothing when the same tab objects come back.
     * Otherwise it keeps the previous tab by title, or lastSection if there was none, and falls
     * back to defaultSection. For example, if "Oni" was at index 3 and index 1 disappears, section
     * becomes 2. It clamps the list scroll so the row stays visible and refocuses only if the
     * selected tab really changed.
     */
    private void refreshTabs() {
        List<Tab> shown = new ArrayList<>();
        for (Tab tab : allTabs) {
            if (active(tab)) {
                shown.add(tab);
            }
        }
        if (sameTabs(shown, tabs)) {
            return;
        }
        // section can point past the old list, so it is range-checked before use.
        Tab previous = section >= 0 && section < tabs.size() ? tabs.get(section) : null;
        String keep = previous != null ? previous.title() : lastSection;
        tabs = List.copyOf(shown);
        rowHover = new float[shown.size()];
        if (shown.isEmpty()) {
            section = 0;
            return;
        }
        int index = -1;
        // No break, so with duplicate titles the last match wins.
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).title().equals(keep)) {
                index = i;
            }
        }
        section = index >= 0 ? index : defaultSection();
        // bodyH is 0 until init() has sized the body, and then the clamp is skipped.
        if (bodyH > 0) {
            listScroll = Mth.clamp(listScroll, Math.max(0, section - visibleRows() + 1), section);
        }
        // Compares tab identity, so a tab that only moved index keeps its scroll, zoom and open
        // adjuster.
        if (previous != null && previous != tab()) {
            focus();
        }
    }

    /**
     * Uses reference equality, which works because every tab comes from the one allTabs list.
     */
    private static boolean sameTabs(List<Tab> a, List<Tab> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasTabs() {
        return !tabs.isEmpty();
    }

    /**
     * Makes one tab per option section first; each absorbs the defs whose section, or any
     * pretty-printed family, equals its title. Def groups whose name is not such a title then
     * become race tabs, in first-seen order. A def matched only through a family still shows in
     * its own group's tab too.
     */
    private static List<Tab> buildTabs() {
        List<Tab> out = new ArrayList<>();
        Map<String, List<CosmeticDef>> groups = new LinkedHashMap<>();
        for (CosmeticDef def : RaceCosmeticsClient.defs()) {
            groups.computeIfAbsent(def.section(), k -> new ArrayList<>()).add(def);
        }
        Set<String> merged = new HashSet<>();
        for (CosmeticOptions.Section s : CosmeticOptions.SECTIONS) {
            String title = s.title().getString();
            boolean wings = s.clan() == 1 || s.clan() == 2;
            List<CosmeticDef> extra = new ArrayList<>();
            // merged.add is false for a repeated title, so only the first section with that title
            // collects defs.
            if (merged.add(title)) {
                for (CosmeticDef def : RaceCosmeticsClient.defs()) {
                    if (def.section().equals(title)
                            || def.families().stream().anyMatch(f -> CosmeticDef.pretty(f).equals(title))) {
                        extra.add(def);
                        wings |= def.back();
                    }
                }
            }
            // Clan 1 and 2 sections, or any absorbed def with back(), preview from behind.
            out.add(new Tab(title, themeOf(s), s, List.copyOf(extra), wings, 0));
        }
        // LinkedHashMap keeps race tabs in the order their defs were first listed.
        for (Map.Entry<String, List<CosmeticDef>> group : groups.entrySet()) {
            if (merged.contains(group.getKey())) {
                continue;
            }
            boolean back = false;
            int pose = POSE_STAND;
            for (CosmeticDef def : group.getValue()) {
                back |= def.back();
                for (CosmeticDef.PartDef part : def.parts()) {
                    pose = Math.max(pose, poseFor(part));
                }
            }
            // Underwater parts rank above flying ones and preview in the swim pose.
            out.add(new Tab(sectionText(group.getKey()), themeFor(group.getKey(), group.getValue()), null,
                    List.copyOf(group.getValue()), back, pose == 3 ? POSE_SWIM : pose));
        }
        return List.copyOf(out);
    }

    /**
     * Returns 3 for when() 1 or 6, POSE_FLY for 3, and stand otherwise, then takes the highest
     * value over all children recursively.
     */
    private static int poseFor(CosmeticDef.PartDef part) {
        int pose = switch (part.when()) {
            case 1, 6 -> 3;
            case 3 -> POSE_FLY;
            default -> POSE_STAND;
        };
        // Recursion lets a nested part raise the pose of the whole tab.
        for (CosmeticDef.PartDef child : part.children()) {
            pose = Math.max(pose, poseFor(child));
        }
        return pose;
    }

    /**
     * Known section names pick a preset. Otherwise the first def with a theme of 0 or more builds
     * one from shades of its accent, with the particle style matched by name (default 2, SPARKLE).
     * SPIRIT is used when no def has a theme.
     */
    private static Theme themeFor(String section, List<CosmeticDef> defs) {
        return switch (section) {
            case "Daemon" -> DAEMON;
            case "Harpy" -> HARPY;
            case "Merfolk" -> MERFOLK;
            case "Oni" -> ONI;
            case "Slime" -> SLIME;
            case "Beastfolk" -> BEAST;
            case "Mystic Fox" -> FOX;
            case "Goddess Clan" -> GODDESS;
            case "Goblin" -> GOBLIN;
            case "Elf" -> ELF;
            case "Lizardman" -> LIZARD;
            case "Wight" -> WIGHT;
            case "Fairy Clan" -> FAIRY;
            case "Demon Clan" -> DEMON;
            default -> {
                // Only the first themed def counts, because yield leaves the switch.
                for (CosmeticDef def : defs) {
                    if (def.theme() >= 0) {
                        int style = 2;
                        // No break, but PARTICLES holds distinct names, so at most one index
                        // matches.
                        for (int i = 0; i < PARTICLES.length; i++) {
                            if (PARTICLES[i].equalsIgnoreCase(def.particles())) {
                                style = i;
                            }
                        }
                        int accent = def.theme();
                        yield new Theme(VFXHelper.Colors.shade(accent, 0.5F), VFXHelper.Colors.shade(accent, -0.35F),
                                VFXHelper.Colors.shade(accent, 0.25F), style,
                                VFXHelper.Colors.shade(accent, 0.4F), accent, VFXHelper.Colors.shade(accent, 0.65F));
                    }
                }
                yield SPIRIT;
            }
        };
    }

    /**
     * True only inside renderPlayer's render call, and only when DEMON_MARK_MODE is not 3.
     */
    private static boolean previewMarks;

    public static boolean forceMarks(Entity entity) {
        return previewMarks && entity == Minecraft.getInstance().player;
    }

    /**
     * Set just around renderPlayer's entity render; every static preview accessor checks it.
     */
    private static boolean previewing;

    /**
     * Lowercases, turns each run of non-alphanumerics into one underscore and trims underscores at
     * the ends, so "Mystic Fox" becomes "mystic_fox".
     */
    private static String slug(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    }

    /**
     * Builds "cosmetic.<namespace>.<path with slashes as dots><suffix>". For an id ns:a/b with
     * suffix ".option.x" the key is "cosmetic.ns.a.b.option.x". The fallback is used when the key
     * is missing.
     */
    private static String raceText(CosmeticDef def, String suffix, String fallback) {
        String key = "cosmetic." + def.id().getNamespace() + "." + def.id().getPath().replace('/', '.') + suffix;
        return I18n.exists(key) ? I18n.get(key) : fallback;
    }

    /**
     * "Goddess Clan" looks up "cosmetic.section.goddess_clan" and shows the raw name when the key
     * is missing.
     */
    private static String sectionText(String section) {
        String key = "cosmetic.section." + slug(section);
        return I18n.exists(key) ? I18n.get(key) : section;
    }

    /**
     * The key adds the slug of the raw choice name; without a translation the choice is shown with
     * its first letter capitalized.
     */
    private static String choiceText(CosmeticDef def, CosmeticDef.OptionDef opt, int choice) {
        String raw = opt.choices().get(choice);
        return raceText(def, ".option." + opt.id() + "." + slug(raw), pretty(raw));
    }

    /**
     * Static so the renderer can read it through previewPose(entity).
     */
    private static int previewPose = POSE_STAND;

    /**
     * Sends the pending adjusts of every def with a local array and flushes every pending option
     * before the screen goes, so edits made inside the send delay are not lost. It then drops the
     * preview form.
     */
    @Override
    public void removed() {
        for (String id : List.copyOf(adjusts.keySet())) {
            sendAdjust(id);
        }
        flushOptions(true);
        previewForm = null;
        super.removed();
    }

    /**
     * Ignores ids outside values and unchanged values. It records the local value and edit time so
     * apply() keeps it over snapshots and flushOptions sends it later; now = true sends it at
     * once.
     */
    private void setOption(int id, int value, boolean now) {
        if (id < 0 || id >= values.length || values[id] == value) {
            return;
        }
        values[id] = value;
        optionLocal.put(id, value);
        optionEdited.put(id, Util.getMillis());
        if (now) {
            sendOption(id);
        }
    }

    /**
     * Sends only with a live connection and only when the local value differs from the last sent
     * one, so repeated flushes do not resend. Action 1 is the same action choose() sends.
     */
    private void sendOption(int id) {
        Integer local = optionLocal.get(id);
        if (local != null && Minecraft.getInstance().getConnection() != null && !local.equals(optionSent.get(id))) {
            optionSent.put(id, local);
            NightmareNetwork.sendToServer(new CosmeticActionPacket(1, id, local));
        }
    }

    /**
     * For each edited option, sends once `all` is set or the edit has rested ADJUST_SEND_MS. An
     * edit at t = 0 goes out on the first tick at or after 300 ms.
     */
    private void flushOptions(boolean all) {
        long now = Util.getMillis();
        for (Iterator<Map.Entry<Integer, Long>> it = optionEdited.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Long> edit = it.next();
            long age = now - edit.getValue();
            if (all || age >= ADJUST_SEND_MS) {
                sendOption(edit.getKey());
            }
            // After 1800 ms the option is forgotten, and snapshots overwrite it again. The send
            // above runs first, so even an old entry is sent before it is dropped.
            if (age > ADJUST_HOLD_MS + 300L) {
                optionLocal.remove(edit.getKey());
                optionSent.remove(edit.getKey());
                it.remove();
            }
        }
    }

    /**
     * The track takes the width minus a 48 px Default chip and a gap. Value 0, or any value past
     * the last choice, reads as Default.
     */
    private int sliderRow(List<Hit> hits, int x, int y, int w, CosmeticOptions.Option o) {
        int value = value(o.id());
        int dw = 48;
        String text = value <= 0 || value >= o.choices().length ? "Default" : o.choices()[value];
        hits.add(new Hit(S_SLIDER, x, y, w - dw - GAP, CHIP_H, o.id(), value, text));
        hits.add(new Hit(S_DEFAULT, x + w - dw, y, dw, CHIP_H, o.id(), 0, "Default"));
        return y + CHIP_H + 9;
    }

    /**
     * Maps the mouse over the track, less 3 px at each end, onto values 1 to steps; 0 stays
     * reserved for Default. With 6 choices, steps is 5, and the track's midpoint gives 1 +
     * round(0.5 * 4) = 3. It only changes values locally, and the send happens on release.
     */
    private void slide(double mouseX) {
        Hit hit = sliding;
        if (hit == null) {
            return;
        }
        CosmeticOptions.Option o = CosmeticOptions.ALL.get(hit.option());
        int steps = o.choices().length - 1;
        if (steps < 1) {
            return;
        }
        // Math.max keeps a track narrower than 7 px from dividing by zero or a negative width.
        float frac = Mth.clamp((float) (mouseX - hit.x() - 3) / Math.max(1, hit.w() - 6), 0F, 1F);
        setOption(o.id(), 1 + Math.round(frac * (steps - 1)), false);
    }

    /**
     * Draws the inverse of slide(): value 3 of 5 steps puts the knob halfway. The filled part of
     * the track and a white knob appear only when a value is set.
     */
    private void drawSlider(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, Hit hit, boolean hovered) {
        CosmeticOptions.Option o = CosmeticOptions.ALL.get(hit.option());
        int value = value(o.id());
        int steps = o.choices().length - 1;
        int x = hit.x();
        int y = hit.y();
        int w = hit.w();
        int h = hit.h();
        graphics.fill(x, y, x + w, y + h, hovered || sliding != null ? pal.rowHover() : pal.rowIdle());
        graphics.fill(x, y, x + w, y + 1, pal.secondaryDivider());
        graphics.fill(x, y + h - 1, x + w, y + h, pal.secondaryDivider());
        int left = x + 3;
        int right = x + w - 3;
        graphics.fill(left, y + h / 2 - 1, right, y + h / 2 + 1, -15988208);
        boolean set = value > 0 && value <= steps;
        float frac = set && steps > 1 ? (float) (value - 1) / (steps - 1) : 0F;
        int knob = left + Math.round(frac * (right - left - 3));
        if (set) {
            graphics.fill(left, y + h / 2 - 1, knob + 1, y + h / 2 + 1, pal.edgeColor());
        }
        graphics.fill(knob, y + 2, knob + 3, y + h - 2, set ? 0xFFFFFFFF : -8751992);
        String text = set ? o.choices()[value] : "Default";
        int tw = font.width(text);
        // The label sits on the side away from the knob: past the middle it is drawn on the left,
        // otherwise right-aligned.
        int tx = frac > 0.5F ? left + 2 : right - tw - 2;
        graphics.drawString(font, text, tx, y + 3, set ? TEXT_MAIN : TEXT_DIM, false);
    }

    /**
     * Adds a divider, a heading and the open/close chip. Only while SCALE_FACE_ID is the open
     * adjuster does it add the box with nine axis rows, the auto-fit button, a hint and reset. It
     * returns the y below whatever it added.
     */
    private int scaleFaceRows(List<Hit> hits, int x, int w, int y) {
        hits.add(new Hit(R_LINE, x, y, w, 1, SCALE_GROUP, -1, -1, ""));
        y += 7;
        int editing = Mth.clamp(value(CosmeticOptions.DRAGON_SCALE_TARGET), 0, DragonScaleCosmetics.TARGETS - 1);
        hits.add(new Hit(HEADING, x, y + 3, w + 76, 9, -1, -1, takeOverTab()
                ? I18n.get("trnightmare.cosmetic.take_over.face.title")
                : I18n.get("trnightmare.cosmetic.scales.face.title") + " - "
                + DragonScaleCosmetics.TARGET_CHOICES[editing]));
        y += 17;
        // The toggle's label reads "close" while open and "open" otherwise.
        boolean open = SCALE_FACE_ID.equals(adjusting);
        hits.add(new Hit(F_TOGGLE, x, y, w, CHIP_H, SCALE_GROUP, -1, 0, I18n.get(open
                ? "trnightmare.cosmetic.adjust.close" : "trnightmare.cosmetic.adjust.open")));
        y += 17;
        if (!open) {
            return y;
        }
        int row = 15;
        // Nine axis rows plus the auto-fit row.
        int boxH = 4 + 10 * row + 2 + CHIP_H + 4;
        hits.add(new Hit(A_BOX, x, y, w, boxH, SCALE_GROUP, -1, -1, ""));
        int bw = 14;
        int vw = 44;
        // Buttons are right-aligned: plus at the right edge inset by 4, the value box to its left,
        // minus to the left of that; the label gets the rest.
        int plusX = x + w - 4 - bw;
        int valueX = plusX - GAP - vw;
        int minusX = valueX - GAP - bw;
        int ry = y + 4;
        for (int axis = 0; axis < 9; axis++) {
            int value = scaleFace(axis);
            hits.add(new Hit(LABEL, x + 4, ry + 2, minusX - x - 6, 9, SCALE_GROUP, -1, -1,
                    I18n.get("trnightmare.cosmetic.scales.face." + DragonScaleCosmetics.FACE_IDS[axis])));
            hits.add(new Hit(F_STEP, minusX, ry, bw, CHIP_H, SCALE_GROUP, axis, -1, "-"));
            hits.add(new Hit(F_VALUE, valueX, ry, vw, CHIP_H, SCALE_GROUP, axis, value,
                    scaleFaceText(axis, value)));
            hits.add(new Hit(F_STEP, plusX, ry, bw, CHIP_H, SCALE_GROUP, axis, 1, "+"));
            ry += row;
        }
        hits.add(new Hit(F_AUTO, x + 4, ry, w - 8, CHIP_H, SCALE_GROUP, -1, 0,
                I18n.get("trnightmare.cosmetic.scales.face.auto")));
        ry += row;
        ry += 2;
        int rw = Math.min(48, w / 3);
        hits.add(new Hit(A_HINT, x + 4, ry + 3, w - rw - 12, 9, SCALE_GROUP, -1, -1,
                I18n.get("trnightmare.cosmetic.adjust.hint")));
        hits.add(new Hit(F_RESET, x + w - 4 - rw, ry, rw, CHIP_H, SCALE_GROUP, -1, 0,
                I18n.get("trnightmare.cosmetic.adjust.reset")));
        return y + boxH + 6;
    }

    /**
     * Only per-target dragon-scale editing (target above 0) can inherit; a stored offset at or
     * above faceSpan marks the axis as inherited. The take-over tab never inherits.
     */
    private boolean scaleFaceInherited(int axis) {
        return !takeOverTab() && value(CosmeticOptions.DRAGON_SCALE_TARGET) > 0
                && value(faceBase() + axis) >= DragonScaleCosmetics.faceSpan(axis);
    }

    /**
     * Inherited axes show the general value (target 0) from the player's synced data. Other axes
     * add faceMin to the stored offset and clamp.
     */
    private int scaleFace(int axis) {
        if (scaleFaceInherited(axis)) {
            LocalPlayer player = Minecraft.getInstance().player;
            return DragonScaleCosmetics.faceOf(
                    player == null ? null : DragonScaleClientState.synced(player), 0, axis);
        }
        return DragonScaleCosmetics.clampFace(axis, value(faceBase() + axis)
                + DragonScaleCosmetics.faceMin(axis));
    }

    /**
     * In shared mode (take-over tab or general target) it is neutral when every axis equals
     * faceNeutral; per target, when every axis inherits. It dims the reset chip and makes reset a
     * no-op.
     */
    private boolean scaleFaceNeutral() {
        boolean shared = takeOverTab() || value(CosmeticOptions.DRAGON_SCALE_TARGET) <= 0;
        for (int axis = 0; axis < 9; axis++) {
            if (shared ? scaleFace(axis) != DragonScaleCosmetics.faceNeutral(axis)
                    : !scaleFaceInherited(axis)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the skin back from the GPU and fits the face to it. A missing image, a runtime
     * exception or a null fit all show the failure toast. The image is closed by
     * try-with-resources, which skips a null resource.
     */
    private void autoFitScaleFace(Hit hit) {
        int[] fit;
        try (NativeImage image = downloadSkin()) {
            fit = image == null ? null : DragonScaleFaceFit.fit(image);
        } catch (RuntimeException ex) {
            fit = null;
        }
        if (fit == null) {
            notify(Component.translatable("trnightmare.cosmetic.scales.face.auto_failed"));
            return;
        }
        // Only the first four axes come from the fit; entries equal to Integer.MIN_VALUE are left
        // unchanged. Values are clamped, stored as offsets and sent at once.
        int[] axes = {0, 1, 2, 3};
        for (int i = 0; i < axes.length; i++) {
            if (fit[i] != Integer.MIN_VALUE) {
                int value = DragonScaleCosmetics.clampFace(axes[i], fit[i]);
                setOption(faceBase() + axes[i], value - DragonScaleCosmetics.faceMin(axes[i]), true);
            }
        }
        react(hit);
    }

    /**
     * Axis 8 reads On or Off, axis 1 is unsigned, axis 3 shows twice its value (3 gives "6 px"),
     * and the rest are signed, so -2 gives "-2 px".
     */
    private static String scaleFaceText(int axis, int value) {
        return switch (axis) {
            case 8 -> value != 0 ? "On" : "Off";
            case 1 -> value + " px";
            case 3 -> (value * 2) + " px";
            default -> value == 0 ? "0 px" : String.format(Locale.ROOT, "%+d px", value);
        };
    }

    /**
     * Sends any open def adjuster before switching. Closing resets zoom to 1 and flushes all
     * options; opening stops spin and shows the front, standing, at MAX_ZOOM.
     */
    private void toggleScaleFace(Hit hit) {
        if (adjusting != null) {
            sendAdjust(adjusting);
        }
        if (SCALE_FACE_ID.equals(adjusting)) {
            adjusting = null;
            zoom = 1F;
            flushOptions(true);
        } else {
            adjusting = SCALE_FACE_ID;
            spin = false;
            yaw = nearest(yaw, FRONT_YAW);
            pose = POSE_STAND;
            zoom = MAX_ZOOM;
        }
        pops.put(hit.key(), Util.getMillis());
        click();
    }

    /**
     * choice is -1 or +1, doubled with Shift, then clamped. At a limit nothing changes and no
     * click plays. The offset is stored without sending; flushOptions sends it after the pause.
     */
    private void stepScaleFace(Hit hit) {
        int axis = hit.option();
        int current = scaleFace(axis);
        int next = DragonScaleCosmetics.clampFace(axis,
                current + hit.choice() * (hasShiftDown() ? 2 : 1));
        if (next == current) {
            return;
        }
        setOption(faceBase() + axis, next - DragonScaleCosmetics.faceMin(axis), false);
        pops.put(hit.key(), Util.getMillis());
        click();
    }

    /**
     * Shared mode writes the neutral offset of every axis. Per target it writes faceSpan, which
     * scaleFaceInherited reads as inherited. All nine are sent at once.
     */
    private void resetScaleFace(Hit hit) {
        if (scaleFaceNeutral()) {
            return;
        }
        boolean shared = takeOverTab() || value(CosmeticOptions.DRAGON_SCALE_TARGET) <= 0;
        for (int axis = 0; axis < 9; axis++) {
            setOption(faceBase() + axis, shared
                    ? DragonScaleCosmetics.faceNeutral(axis) - DragonScaleCosmetics.faceMin(axis)
                    : DragonScaleCosmetics.faceSpan(axis), true);
        }
        react(hit);
    }

    /**
     * With rendering true it also needs previewing, so renders of the player outside the stage
     * preview don't get the form; other callers get it whenever the screen is open.
     */
    @Nullable
    public static RaceCosmeticsClient.Active previewForm(int entityId, boolean rendering) {
        Minecraft minecraft = Minecraft.getInstance();
        // The entity is matched by id, and only to the local player.
        if (previewForm == null || (rendering && !previewing)
                || minecraft.player == null || minecraft.player.getId() != entityId
                || !(minecraft.screen instanceof CosmeticScreen)) {
            return null;
        }
        return previewForm;
    }

    /**
     * Runs on every stage render. It finds the dragonification def in the current tab when that
     * def is eligible and shown, and resolves it from a clone of its values so the stored array is
     * not handed out.
     */
    private void updatePreviewForm(@Nullable LocalPlayer player) {
        previewForm = null;
        if (player == null || tabs.isEmpty()) {
            return;
        }
        // No break, so the last matching def wins.
        for (CosmeticDef def : tab().defs()) {
            if (Dragonification.DEF_ID.equals(def.id()) && eligible.contains(def.id().toString())
                    && raceOn(def)) {
                previewForm = new RaceCosmeticsClient.Active(def,
                        Dragonification.resolve(player, def, raceValues(def).clone()), raceOutline(def));
            }
        }
    }

    /**
     * The outfit previewed on the local player. Outfits are worn from their tab as they are, with
     * no separate preview, so there is none to show.
     */
    @Nullable
    public static RaceCosmeticsClient.Active previewOutfit(int entityId) {
        return null;
    }

    /**
     * Returns the live array from adjusts, not a copy, so the preview shows step edits before they
     * are sent. It is null until the def's adjuster has been opened or its adjust has been loaded.
     */
    @Nullable
    public static int[] previewAdjust(int entityId, CosmeticDef def) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof CosmeticScreen screen && minecraft.player != null
                && minecraft.player.getId() == entityId) {
            return screen.adjusts.get(def.id().toString());
        }
        return null;
    }
    /**
     * eligible holds def ids the server allows, gates the gated section ids that are unlocked, and
     * undead the three cached preview entities, one per model.
     */
    private final Set<String> eligible = new HashSet<>();
    private final Set<Integer> gates = new HashSet<>();
    private final NecroUndeadEntity[] undead = new NecroUndeadEntity[3];

    /**
     * Replaces values with the snapshot. The target checks come before the local edits are merged
     * back, so edits pending for an old target are dropped instead of being written over the new
     * target's slots.
     */
    private void apply(CosmeticSnapshotPacket packet) {
        values = packet.values();
        // A new scale or take-over target drops the pending edits of the old one.
        if (value(CosmeticOptions.DRAGON_SCALE_TARGET) != scaleTarget) {
            for (int i = 1; i <= SCALE_FIELDS.length; i++) {
                optionLocal.remove(CosmeticOptions.DRAGON_SCALE_TARGET + i);
                optionEdited.remove(CosmeticOptions.DRAGON_SCALE_TARGET + i);
                optionSent.remove(CosmeticOptions.DRAGON_SCALE_TARGET + i);
            }
            for (int axis = 0; axis < 9; axis++) {
                optionLocal.remove(CosmeticOptions.DRAGON_SCALE_FACE + axis);
                optionEdited.remove(CosmeticOptions.DRAGON_SCALE_FACE + axis);
                optionSent.remove(CosmeticOptions.DRAGON_SCALE_FACE + axis);
            }
        }
        // A new take-over target drops the pending edits of its 14 field slots the same way.
        if (value(CosmeticOptions.TAKE_OVER_TARGET) != takeOverTarget) {
            for (int i = 1; i <= 14; i++) {
                optionLocal.remove(CosmeticOptions.TAKE_OVER_TARGET + i);
                optionEdited.remove(CosmeticOptions.TAKE_OVER_TARGET + i);
                optionSent.remove(CosmeticOptions.TAKE_OVER_TARGET + i);
            }
        }
        takeOverTarget = value(CosmeticOptions.TAKE_OVER_TARGET);
        // Local edits still in flight win over the snapshot.
        for (Map.Entry<Integer, Integer> local : optionLocal.entrySet()) {
            if (local.getKey() >= 0 && local.getKey() < values.length) {
                values[local.getKey()] = local.getValue();
            }
        }
        scaleTarget = value(CosmeticOptions.DRAGON_SCALE_TARGET);
        clan = packet.clan();
        royal = packet.royal();
        chimera = packet.chimera();
        looks = packet.looks();
        union = packet.union();
        eligible.clear();
        eligible.addAll(packet.eligible());
        gates.clear();
        for (int id : packet.gates()) {
            gates.add(id);
        }
        // "flat" is inverted into the outline flag, "o" gives the option values and "t" the adjust
        // array.
        for (String id : packet.race().getAllKeys()) {
            CompoundTag entry = packet.race().getCompound(id);
            raceOn.put(id, entry.getBoolean("on"));
            raceOutline.put(id, !entry.getBoolean("flat"));
            raceValues.put(id, entry.getIntArray("o"));
            Long edited = adjustEdited.get(id);
            // An adjust array from the snapshot is taken only when there was no local edit in the
            // last 1800 ms. Otherwise an older echo could undo steps the user just made.
            if (entry.contains("t") && (edited == null || Util.getMillis() - edited > 1800L)) {
                int[] adjust = CosmeticAdjust.sanitize(entry.getIntArray("t"));
                adjusts.put(id, adjust);
                adjustSent.put(id, adjust.clone());
            }
        }
        refreshTabs();
        if (!packet.notice().isEmpty()) {
            notify(Component.translatable(packet.notice()));
        }
    }

    /**
     * Without a snapshot entry the def's own byDefault decides.
     */
    private boolean raceOn(CosmeticDef def) {
        return raceOn.getOrDefault(def.id().toString(), def.byDefault());
    }

    private boolean raceOutline(CosmeticDef def) {
        return raceOutline.getOrDefault(def.id().toString(), true);
    }

    /**
     * Repairs a saved array whose length no longer fits the def. If two values were saved and the
     * def now has three options, the first two are kept and the third takes its default. The
     * repaired array is stored back.
     */
    private int[] raceValues(CosmeticDef def) {
        int[] saved = raceValues.get(def.id().toString());
        if (saved == null || saved.length != def.options().size()) {
            int[] fresh = def.defaults();
            if (saved != null) {
                System.arraycopy(saved, 0, fresh, 0, Math.min(saved.length, fresh.length));
            }
            raceValues.put(def.id().toString(), fresh);
            return fresh;
        }
        return saved;
    }

    /**
     * A section with clan -2 matches when any look bit is set; any other clan section matches only
     * the exact clan.
     */
    private boolean clanMatch(CosmeticOptions.Section s) {
        return s.clan() == -2 ? looks != 0 : s.clan() == clan;
    }

    /**
     * Choice c above 0 is locked unless bit c of looks is set; unlike scaleLocked, there is no
     * minus one. looks = 0b0110 unlocks choices 1 and 2.
     */
    private boolean lookLocked(CosmeticOptions.Option option, int choice) {
        return option.id() == CosmeticOptions.CLAN_LOOK && choice != 0 && (looks >> choice & 1) == 0;
    }

    /**
     * A choice is locked if the option itself, the clan look mask or the scale/take-over masks
     * lock it.
     */
    private boolean locked(CosmeticOptions.Option option, int choice) {
        return option.locked(choice, royal) || lookLocked(option, choice) || scaleLocked(option, choice);
    }

    /**
     * Only two messages exist: any lock not caused by lookLocked shows the royal-only text.
     */
    private Component lockReason(CosmeticOptions.Option option, int choice) {
        return Component.translatable(lookLocked(option, choice)
                ? "trnightmare.cosmetic.clan_look.locked"
                : "trnightmare.cosmetic.demon_clan.sigil.royal_only");
    }

    /**
     * Race tabs show while any def is eligible. Gated sections show when the server listed their
     * id. Clan sections use clanMatch. Every other section shows only for the matching union.
     */
    private boolean active(Tab tab) {
        CosmeticOptions.Section s = tab.section();
        if (s == null) {
            // A race tab shows while any of its cosmetics is eligible.
            for (CosmeticDef def : tab.defs()) {
                if (eligible.contains(def.id().toString())) {
                    return true;
                }
            }
            return false;
        }
        // A gate overrides clan and union checks entirely.
        if (s.gate() != null) {
            return gates.contains(s.id());
        }
        if (s.clan() != -1) {
            return clanMatch(s);
        }
        return s.union() != null && s.union().getId() == union;
    }

    /**
     * Only clan sections can mismatch among option sections; race tabs mismatch when inactive. It
     * drives the footer warning.
     */
    private boolean mismatch(Tab tab) {
        CosmeticOptions.Section s = tab.section();
        return s != null ? s.clan() != -1 && !clanMatch(s) : !active(tab);
    }

    /**
     * Option sections supply their own hint; race tabs get a skill, active or inactive text.
     */
    private String hint(Tab tab) {
        if (tab.section() != null) {
            return tab.section().hint().getString();
        }
        if (skillTab(tab)) {
            return "Outfits granted by your skills. They vanish if you lose the skill.";
        }
        return active(tab) ? "Cosmetics for " + tab.title() + " races. Hide any you don't want."
                : "Only shows while you are of a " + tab.title() + " race.";
    }

    /**
     * True only when the tab has defs and every def lists skills.
     */
    private static boolean skillTab(Tab tab) {
        if (tab.defs().isEmpty()) {
            return false;
        }
        for (CosmeticDef def : tab.defs()) {
            if (def.skills().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Restarts the toast even if one is showing.
     */
    private void notify(Component message) {
        notice = message;
        noticeAt = Util.getMillis();
    }

    /**
     * Throws on an empty list; callers rely on receive() closing the screen when tabs becomes
     * empty.
     */
    private Tab tab() {
        return tabs.get(section);
    }

    /**
     * Picks, in order, the clan section matching the player, the first active race tab, the
     * section of the player's union, and finally index 0.
     */
    private int defaultSection() {
        for (int i = 0; i < tabs.size(); i++) {
            CosmeticOptions.Section s = tabs.get(i).section();
            if (s != null && s.clan() != -1 && clanMatch(s)) {
                return i;
            }
        }
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).section() == null && active(tabs.get(i))) {
                return i;
            }
        }
        for (int i = 0; i < tabs.size(); i++) {
            CosmeticOptions.Section s = tabs.get(i).section();
            if (s != null && s.union() != null && s.union().getId() == union) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Ids outside values read as 0, which is also the Default choice.
     */
    private int value(int option) {
        return option >= 0 && option < values.length ? values[option] : 0;
    }

    /**
     * Clan sections map straight to presets, union sections to their element, and the rest to
     * SPIRIT or SPELLS depending on unionSync().
     */
    private static Theme themeOf(CosmeticOptions.Section s) {
        if (s.clan() == -2) {
            return CHIMERA;
        }
        if (s.clan() == 1) {
            return GODDESS;
        }
        if (s.clan() == 2) {
            return FAIRY;
        }
        if (s.clan() == 3) {
            return DEMON;
        }
        if (s.union() != null) {
            return switch (s.union()) {
                case DARKNESS -> DARK;
                case WIND -> WIND;
                case WATER -> WATER;
                case SPACE -> SPACE;
                case FLAME -> FIRE;
                default -> SPIRIT;
            };
        }
        return s.unionSync() ? SPIRIT : SPELLS;
    }

    /**
     * Back tabs turn to 170 degrees, front tabs to 20, each shifted by whole turns to the copy
     * nearest the current yaw.
     */
    private float facingFor(Tab tab) {
        return nearest(yaw, tab.back() ? BACK_YAW - 30F : FRONT_YAW);
    }


    /**
     * Frame is capped at 640 by 344 with 6 px margins and centered. The options panel takes 34% of
     * the frame width, clamped to 150..214, and the stage fills the space between the list and
     * options.
     */
    @Override
    protected void init() {
        kit = new NightmareFrameKit(font);
        frameW = Math.min(width - 12, 640);
        frameH = Math.min(height - 12, 344);
        frameX = (width - frameW) / 2;
        frameY = (height - frameH) / 2;
        bodyY = frameY + HEADER;
        bodyH = frameH - HEADER - FOOTER;
        listX = frameX + 10;
        // A 400 px wide window gives frameW 388, 34% of that is 132, and the clamp lifts it to
        // 150.
        optW = Mth.clamp(Math.round(frameW * 0.34F), 150, 214);
        optX = frameX + frameW - 10 - optW;
        stageX = listX + LIST_W + 8;
        stageW = optX - 8 - stageX;
    }

    /**
     * Runs once per client tick: sends rested adjust edits, flushes options unless a slider is
     * held, ages the undead models, moves and retires motes, then spawns new ones for the current
     * theme.
     */
    @Override
    public void tick() {
        ticks++;
        long stamp = Util.getMillis();
        // adjustEdited entries are never removed, so this runs every tick; sendAdjust only sends
        // axes that differ from the last sent ones.
        for (Map.Entry<String, Long> edit : adjustEdited.entrySet()) {
            if (stamp - edit.getValue() >= ADJUST_SEND_MS) {
                sendAdjust(edit.getKey());
            }
        }
        // Held sliders skip the flush, so a drag does not send every intermediate value.
        if (sliding == null) {
            flushOptions(false);
        }
        // The preview entities are not in the world's tick list, so their tickCount is advanced
        // here.
        for (NecroUndeadEntity undead : this.undead) {
            if (undead != null) {
                undead.tickCount++;
            }
        }
        // MOTE style wanders sideways at random and EMBER slows horizontally by 3% per tick; a
        // mote is removed once its age reaches its life.
        Iterator<Mote> it = motes.iterator();
        while (it.hasNext()) {
            Mote m = it.next();
            m.px = m.x;
            m.py = m.y;
            m.x += m.vx;
            m.y += m.vy;
            if (m.style == MOTE) {
                m.vx += (rng.nextFloat() - 0.5F) * 0.05F;
            } else if (m.style == EMBER) {
                m.vx *= 0.97F;
            }
            if (++m.age >= m.life) {
                it.remove();
            }
        }
        Theme theme = tab().theme();
        // EMBER and DROP spawn two per tick, SPARKLE one with 70% chance, BUBBLE one with 60%, and
        // the rest one; the total is capped at 140.
        int count = switch (theme.style()) {
            case EMBER, DROP -> 2;
            case SPARKLE -> rng.nextFloat() < 0.7F ? 1 : 0;
            case BUBBLE -> rng.nextFloat() < 0.6F ? 1 : 0;
            default -> 1;
        };
        for (int i = 0; i < count && motes.size() < 140; i++) {
            spawn(theme);
        }
    }

    /**
     * Start positions and velocities depend on the style. EMBER rises from the feet, MOTE drifts
     * up through the lower part, SPARKLE twinkles in place, DROP falls from the top, BUBBLE rises
     * from the bottom, and the default (GUST) streaks in from the left.
     */
    private void spawn(Theme theme) {
        float w = stageW;
        // The height leaves out the control strip, so no particle starts behind the buttons.
        float h = bodyH - CONTROLS_H;
        Mote m = new Mote();
        m.style = theme.style();
        m.color = theme.motes()[rng.nextInt(theme.motes().length)];
        switch (theme.style()) {
            case EMBER:
                m.x = w * 0.5F + (rng.nextFloat() - 0.5F) * w * 0.6F;
                m.y = feetLocal + rng.nextFloat() * 6F;
                m.vx = (rng.nextFloat() - 0.5F) * 0.5F;
                m.vy = -0.5F - rng.nextFloat();
                m.life = 30 + rng.nextInt(30);
                m.size = 1 + rng.nextInt(2);
                break;
            case MOTE:
                m.x = rng.nextFloat() * w;
                m.y = h * (0.35F + rng.nextFloat() * 0.65F);
                m.vx = (rng.nextFloat() - 0.5F) * 0.2F;
                m.vy = -0.18F - rng.nextFloat() * 0.3F;
                m.life = 60 + rng.nextInt(50);
                m.size = 1 + rng.nextInt(2);
                break;
            case SPARKLE:
                m.x = w * 0.08F + rng.nextFloat() * w * 0.84F;
                m.y = rng.nextFloat() * h * 0.9F;
                m.vy = -0.05F;
                m.life = 18 + rng.nextInt(22);
                m.size = 1 + rng.nextInt(2);
                break;
            case DROP:
                m.x = rng.nextFloat() * w;
                m.y = -4F;
                m.vy = 1F + rng.nextFloat() * 1.2F;
                // Life covers the fall through the view plus 4 ticks: with h = 200 and vy = 1.5,
                // life is 137.
                m.life = (int) (h / m.vy) + 4;
                m.size = 1;
                break;
            case BUBBLE:
                m.x = w * 0.06F + rng.nextFloat() * w * 0.88F;
                m.y = h + 2F;
                m.vy = -0.4F - rng.nextFloat() * 0.5F;
                // Rise time is clamped to 40..160 ticks, so very short or tall stages still give
                // sensible lifetimes.
                m.life = Mth.clamp((int) (h / -m.vy), 40, 160);
                m.size = 2 + rng.nextInt(2);
                break;
            default:
                m.x = -8F;
                m.y = rng.nextFloat() * h;
                m.vx = 1.6F + rng.nextFloat() * 2F;
                m.vy = (rng.nextFloat() - 0.5F) * 0.2F;
                // Life covers crossing the full width plus 8 ticks.
                m.life = (int) (w / m.vx) + 8;
                m.size = 3 + rng.nextInt(5);
                break;
        }
        m.px = m.x;
        m.py = m.y;
        motes.add(m);
    }

    /**
     * Sixteen sparkles spread in a ring from the stage center, with a little jitter per angle;
     * vertical speed is cut to 80% for an oval burst.
     */
    private void burst(Theme theme) {
        for (int i = 0; i < 16; i++) {
            Mote m = new Mote();
            double a = i / 16.0 * Math.PI * 2 + rng.nextFloat() * 0.3;
            float speed = 1.2F + rng.nextFloat() * 1.4F;
            m.style = SPARKLE;
            m.color = theme.motes()[rng.nextInt(theme.motes().length)];
            m.x = stageW * 0.5F;
            m.y = centerLocal;
            m.vx = (float) Math.cos(a) * speed;
            m.vy = (float) Math.sin(a) * speed * 0.8F;
            m.life = 16 + rng.nextInt(10);
            m.size = 1 + rng.nextInt(2);
            m.px = m.x;
            m.py = m.y;
            motes.add(m);
        }
    }

    /**
     * Returning false keeps the game running behind the screen.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because render() draws its own backdrop through the frame kit.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Eases the view, then draws the backdrop, header, section list, options, stage and footer.
     * The open fade and a lock tooltip go last, above everything.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // dt is capped at 0.1 s, so a stall does not jump the animations.
        float dt = lastFrame == 0L ? 0F : Math.min(0.1F, (now - lastFrame) / 1000F);
        lastFrame = now;
        // Frame-rate independent easing. At 60 fps, ease is about 0.11 and soft about 0.06 per
        // frame, and both converge at the same rate at any frame rate.
        float ease = 1F - (float) Math.pow(0.0008, dt);
        float soft = 1F - (float) Math.pow(0.02, dt);

        Theme theme = tab().theme();
        blendColors(theme, soft);
        AbstractNightmareFrameScreen.UiPalette pal = palette();

        // Spin turns 40 degrees per second. While dragging, the shown yaw follows the mouse
        // exactly instead of easing.
        if (spin && !dragging) {
            yaw += dt * 40F;
            shownYaw = yaw;
        } else {
            shownYaw = dragging ? yaw : Mth.lerp(ease, shownYaw, yaw);
        }
        shownZoom = Mth.lerp(ease, shownZoom, zoom);
        // Clamped every frame because contentHeight can shrink when a row collapses.
        optScrollTarget = Mth.clamp(optScrollTarget, 0F, maxScroll());
        optScroll = Mth.lerp(ease, optScroll, optScrollTarget);

        // open and swap run from 0 to 1. The list slides in from 28 px left, and the options panel
        // from up to 28 + 16 px right.
        float open = easeOut((now - openedAt) / (float) OPEN_MS);
        float swap = easeOut((now - sectionAt) / (float) SWAP_MS);
        float time = ticks + partialTick;
        int slide = Math.round((1F - open) * 28F);
        optDx = slide + Math.round((1F - swap) * 16F);

        kit.renderBackdrop(graphics, width, height, time, pal, frameX, frameY, frameW, frameH);
        kit.drawFrame(graphics, frameX, frameY, frameW, frameH, pal);

        // renderOptions runs before renderStage so the lock tooltip it returns is drawn at the
        // very end.
        renderHeader(graphics, pal, time);
        renderSections(graphics, pal, mouseX, mouseY, -slide, ease, time);
        Hit tooltip = renderOptions(graphics, pal, mouseX, mouseY, swap, ease, time, now);
        renderStage(graphics, pal, mouseX, mouseY, Math.round((1F - open) * 18F), partialTick, time, now, ease);
        renderFooter(graphics, pal);

        // The opening veil fades with the square of the remaining progress and sits above
        // everything else.
        if (open < 1F) {
            graphics.pose().pushPose();
            graphics.pose().translate(0F, 0F, OVERLAY_Z + 400F);
            graphics.fill(frameX - 3, frameY - 3, frameX + frameW + 3, frameY + frameH + 3,
                    withAlpha(pal.frameDeep(), Math.round((1F - open) * (1F - open) * 0xFF)));
            graphics.pose().popPose();
        }
        if (tooltip != null) {
            graphics.pose().pushPose();
            graphics.pose().translate(0F, 0F, OVERLAY_Z);
            graphics.renderTooltip(font, lockReason(CosmeticOptions.ALL.get(tooltip.option()),
                    tooltip.choice()), mouseX, mouseY);
            graphics.pose().popPose();
        }
    }

    /**
     * The first call copies the theme so the colors don't fade in from black; later calls move
     * each channel a fraction k toward the current theme.
     */
    private void blendColors(Theme theme, float k) {
        if (!colorsReady) {
            set(edgeC, theme.edge());
            set(accentC, theme.accent());
            set(supportC, theme.support());
            colorsReady = true;
            return;
        }
        blend(edgeC, theme.edge(), k);
        blend(accentC, theme.accent(), k);
        blend(supportC, theme.support(), k);
    }

    /**
     * Built anew each frame from the blended channels, so panels shift color smoothly when tabs
     * change.
     */
    private AbstractNightmareFrameScreen.UiPalette palette() {
        int accent = rgb(accentC);
        return new AbstractNightmareFrameScreen.UiPalette(
                NightmareFrameKit.mixOpaque(-16054254, accent, 0.24F),
                rgb(edgeC),
                accent,
                rgb(supportC),
                TEXT_MAIN,
                TEXT_MUTED,
                TEXT_DIM,
                POSITIVE,
                NEGATIVE,
                WARNING);
    }

    /**
     * Draws the title one letter at a time at 1.5 scale, each letter's color wave offset by its
     * index. Below it comes the identity line, then the status pills of active tabs from the
     * right, stopping before they reach 150 px from the frame's left edge.
     */
    private void renderHeader(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, float time) {
        int x = frameX + 12;
        // Title letters ripple between the text color and the theme edge.
        graphics.pose().pushPose();
        graphics.pose().translate(x, frameY + 9, 0F);
        graphics.pose().scale(1.5F, 1.5F, 1F);
        int cx = 0;
        String title = this.title.getString();
        for (int i = 0; i < title.length(); i++) {
            String ch = String.valueOf(title.charAt(i));
            float wave = 0.5F + 0.5F * Mth.sin(time * 0.12F - i * 0.55F);
            graphics.drawString(font, ch, cx, 0, lerpArgb(TEXT_MAIN, pal.edgeColor(), wave * 0.7F), false);
            cx += font.width(ch);
        }
        graphics.pose().popPose();

        // The identity text is cut to leave 180 px for the pills.
        graphics.drawString(font,
                kit.truncateToWidth(identity(), frameW - 180), x, frameY + 26, TEXT_MUTED, false);

        int right = frameX + frameW - 12;
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if (!active(tab)) {
                continue;
            }
            Theme theme = tab.theme();
            String text = tab.title().toUpperCase();
            // Pill text is drawn at 75% size, so the width uses 75% of the text width plus 12 px
            // of padding.
            int w = Math.round(font.width(text) * 0.75F) + 12;
            if (right - w < frameX + 150) {
                break;
            }
            right -= w;
            float glow = 0.5F + 0.5F * Mth.sin(time * 0.1F + i);
            kit.drawStatusPill(graphics, right, frameY + 11, w, 12, text,
                    withAlpha(theme.accent(), 0xB0 + Math.round(glow * 0x30)), 0xFF000000 | theme.edge(), TEXT_MAIN);
            right -= 4;
        }
    }

    /**
     * Chimera players name the clan look they wear; others name their clan, with the royal line
     * noted for clan 3.
     */
    private String identity() {
        if (chimera) {
            return switch (clan) {
                case 1 -> "Chimera, wearing the Goddess Clan look";
                case 2 -> "Chimera, wearing the Fairy Clan look";
                case 3 -> "Chimera, wearing the Demon Clan look";
                default -> "Chimera";
            };
        }
        return switch (clan) {
            case 1 -> "Goddess Clan";
            case 2 -> "Fairy Clan";
            case 3 -> royal ? "Demon Clan, of the royal line" : "Demon Clan";
            default -> "No clan";
        };
    }

    /**
     * The list begins 22 px below the body top: bodyH 280 gives 254 / 17 = 14 rows, and never
     * fewer than 1.
     */
    private int visibleRows() {
        return Math.max(1, (bodyH - 26) / ROW_H);
    }

    /**
     * Row backgrounds come first, then the eased highlight under a scissor so it can slide partly
     * out of view, then labels and status dots.
     */
    private void renderSections(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal,
                                int mouseX, int mouseY, int dx, float ease, float time) {
        int x = listX + dx;
        kit.drawPanel(graphics, x, bodyY, LIST_W, bodyH, pal);
        kit.renderPanelHeader(graphics, x, bodyY, LIST_W, "Sections", null, pal);

        int total = tabs.size();
        int visible = visibleRows();
        // Clamped here as well because scrolling can push listScroll below 0 or past the end.
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, total - visible));
        int top = bodyY + 22;
        int end = Math.min(total, listScroll + visible);

        for (int i = listScroll; i < end; i++) {
            kit.drawRow(graphics, x + 6, top + (i - listScroll) * ROW_H, LIST_W - 12, ROW_H - 2, false, false, pal);
        }

        // The highlight eases toward the selected row's y, so it glides between rows when the
        // selection moves.
        float target = top + (section - listScroll) * ROW_H;
        highlightY = Float.isNaN(highlightY) ? target : Mth.lerp(ease, highlightY, target);
        // Drawn only when within one row of the visible band.
        if (highlightY > top - ROW_H && highlightY < top + visible * ROW_H) {
            int hy = Math.round(highlightY);
            graphics.enableScissor(x + 4, top, x + LIST_W - 4, top + visible * ROW_H);
            kit.drawRow(graphics, x + 6, hy, LIST_W - 12, ROW_H - 2, true, false, pal);
            graphics.fill(x + 6, hy, x + 8, hy + ROW_H - 2, pal.edgeColor());
            graphics.disableScissor();
        }

        for (int i = listScroll; i < end; i++) {
            Tab tab = tabs.get(i);
            int y = top + (i - listScroll) * ROW_H;
            boolean selected = i == section;
            boolean hovered = inside(mouseX, mouseY, x + 6, y, LIST_W - 12, ROW_H - 2);
            // Indexed by tab index; refreshTabs resizes it with the tab list, so the index stays
            // valid.
            rowHover[i] = Mth.lerp(ease, rowHover[i], hovered ? 1F : 0F);
            float lit = Math.max(rowHover[i], selected ? 1F : 0F);

            Theme theme = tab.theme();
            if (!selected) {
                graphics.fill(x + 6, y, x + 8, y + ROW_H - 2,
                        withAlpha(theme.edge(), 0x50 + Math.round(rowHover[i] * 0xAF)));
            }
            int shift = Math.round(rowHover[i] * 3F) + (selected ? 2 : 0);
            graphics.drawString(font, kit.truncateToWidth(tab.title(), 60), x + 12 + shift, y + 4,
                    lerpArgb(TEXT_MUTED, TEXT_MAIN, lit), false);

            boolean active = active(tab);
            int dot = statusColor(tab);
            // Active tabs' dots pulse, each with a phase offset by index; inactive ones stay at a
            // fixed alpha.
            int alpha = active ? 0xB0 + Math.round(0x4F * (0.5F + 0.5F * Mth.sin(time * 0.15F + i))) : 0xA0;
            graphics.fill(x + LIST_W - 16, y + 5, x + LIST_W - 12, y + 9, withAlpha(dot, alpha));
        }

        if (total > visible) {
            kit.drawScrollBar(graphics, x + LIST_W - 5, top, visible * ROW_H, total, visible, listScroll, pal);
        }
    }

    /**
     * Race and clan tabs show positive or negative; union sections show positive for the player's
     * own union and dim otherwise; other sections use their theme edge.
     */
    private int statusColor(Tab tab) {
        CosmeticOptions.Section s = tab.section();
        if (s == null) {
            return active(tab) ? POSITIVE : NEGATIVE;
        }
        if (s.clan() != -1) {
            return clanMatch(s) ? POSITIVE : NEGATIVE;
        }
        if (s.union() != null) {
            return s.union().getId() == union ? POSITIVE : TEXT_DIM;
        }
        return 0xFF000000 | tab.theme().edge();
    }

    /**
     * Same cases as statusColor, worded for the panel header.
     */
    private String statusText(Tab tab) {
        CosmeticOptions.Section s = tab.section();
        if (s == null) {
            if (skillTab(tab)) {
                return active(tab) ? "Granted" : "Locked";
            }
            return active(tab) ? "Your race" : "Not your race";
        }
        if (s.clan() == -2) {
            return looks != 0 ? "Available" : "Unavailable";
        }
        if (s.clan() != -1) {
            return s.clan() == clan ? "Your clan" : "Not your clan";
        }
        if (s.union() != null) {
            return s.union().getId() == union ? "Active" : "Inactive";
        }
        return "";
    }

    /**
     * The content area sits inside the options panel: 9 px from its left, 24 px below the body
     * top, 24 px narrower and 30 px shorter.
     */
    private int optLeft() {
        return optX + 9;
    }

    private int optTop() {
        return bodyY + 24;
    }

    private int optWidth() {
        return optW - 24;
    }

    private int optHeight() {
        return bodyH - 30;
    }

    /**
     * Never negative, so a short layout cannot scroll.
     */
    private float maxScroll() {
        return Math.max(0, contentHeight - optHeight());
    }

    /**
     * Lays out a section's options, its toggles, the face rows for the scale and take-over
     * sections, and then any race defs merged into it. Every y already includes the scroll and
     * every x the slide, so the same list serves drawing and clicking.
     */
    private List<Hit> layout(CosmeticOptions.Section s) {
        List<Hit> hits = new ArrayList<>();
        int x = optLeft() + optDx;
        int w = optWidth();
        int top = optTop() - Math.round(optScroll);
        int y = top;
        for (CosmeticOptions.Option o : s.options()) {
            hits.add(new Hit(LABEL, x, y, w, 9, o.id(), -1, o.label().getString()));
            y += 12;
            // Opacity options become a slider instead of chips.
            if (o.id() == CosmeticOptions.DRAGON_SCALE_OPACITY
                    || o.id() == CosmeticOptions.TAKE_OVER_OPACITY) {
                y = sliderRow(hits, x, y, w, o);
                continue;
            }
            if (o.color()) {
                y = colorRow(hits, x, y, w, -1, o.id(), o.id(), staticSwatchText(o, value(o.id())), o.none());
                continue;
            }
            int cx = x;
            for (int c = 0; c < o.choices().length; c++) {
                // A locked choice is hidden unless it is the current value, so a stale selection
                // still shows.
                if (locked(o, c) && value(o.id()) != c) {
                    continue;
                }
                String text = pretty(o.choices()[c]);
                int cw = Math.min(font.width(text) + 10, w);
                // Wraps only when the chip is not first in its row, so a chip wider than the row
                // is still placed.
                if (cx + cw > x + w && cx > x) {
                    cx = x;
                    y += 16;
                }
                hits.add(new Hit(CHIP, cx, y, cw, CHIP_H, o.id(), c, text));
                cx += cw + GAP;
            }
            y += 22;
        }

        // The All and None chips are 34 px each, right-aligned; the toggle chips are 6 px wider
        // than plain chips to make room for the lamp.
        if (!s.toggles().isEmpty()) {
            int bw = 34;
            hits.add(new Hit(HEADING, x, y + 3, w, 9, -1, -1, "Layers"));
            hits.add(new Hit(ALL, x + w - bw * 2 - GAP, y, bw, CHIP_H, -1, 1, "All"));
            hits.add(new Hit(ALL, x + w - bw, y, bw, CHIP_H, -1, 0, "None"));
            y += 19;
            int cx = x;
            for (CosmeticOptions.Option o : s.toggles()) {
                String text = o.label().getString();
                int cw = Math.min(font.width(text) + 16, w);
                if (cx + cw > x + w && cx > x) {
                    cx = x;
                    y += 16;
                }
                hits.add(new Hit(TOGGLE, cx, y, cw, CHIP_H, o.id(), -1, text));
                cx += cw + GAP;
            }
            y += 17;
        }

        if (s.id() == CosmeticOptions.DRAGON_SCALE_SECTION
                || s.id() == CosmeticOptions.TAKE_OVER_SECTION) {
            y = scaleFaceRows(hits, x, w, y);
        }

        // first is true when the section has no options or toggles, so the race rows start without
        // a leading divider.
        y = raceRows(hits, tab(), x, w, y, s.options().isEmpty() && s.toggles().isEmpty());

        // Saved for maxScroll and the scroll bar, measured from the scrolled top.
        contentHeight = y - top;
        return hits;
    }

    /**
     * Race tabs contain only def rows; an empty tab shows a single heading instead.
     */
    private List<Hit> layoutRace(Tab tab) {
        List<Hit> hits = new ArrayList<>();
        int x = optLeft() + optDx;
        int w = optWidth();
        int top = optTop() - Math.round(optScroll);
        int y = top;
        if (tab.defs().isEmpty()) {
            hits.add(new Hit(HEADING, x, y + 3, w + 76, 9, -1, -1, "No cosmetics loaded"));
            y += 16;
        }
        y = raceRows(hits, tab, x, w, y, true);
        contentHeight = y - top;
        return hits;
    }

    /**
     * Skips defs the player is not eligible for. Each def gets a title, Outline and Shown chips,
     * an adjuster on head cosmetics, and its options as color rows or wrapping chips.
     */
    private int raceRows(List<Hit> hits, Tab tab, int x, int w, int y, boolean first) {

        for (int d = 0; d < tab.defs().size(); d++) {
            CosmeticDef def = tab.defs().get(d);
            if (!eligible.contains(def.id().toString())) {
                continue;
            }
            // defOf decodes this group: section 2, def 5 gives 133, which splits back into tab 2,
            // index 5. It holds up to 64 defs per tab.
            int group = section * 64 + d;
            // Every def after the first starts with a divider.
            if (!first) {
                hits.add(new Hit(R_LINE, x, y, w, 1, group, -1, -1, ""));
                y += 7;
            }
            first = false;
            int sw = 48;
            boolean on = raceOn(def);
            int ow = 56;
            // The title leaves room for the 56 px Outline chip, the 48 px Shown chip and the gaps
            // between them.
            hits.add(new Hit(R_TITLE, x, y + 3, w - sw - ow - 8, 9, group, -1, -1,
                    raceText(def, "", def.name())));
            hits.add(new Hit(R_OUTLINE, x + w - sw - ow - 4, y, ow, CHIP_H, group, -1, 0, "Outline"));
            hits.add(new Hit(R_SHOW, x + w - sw, y, sw, CHIP_H, group, -1, 0, on ? "Shown" : "Hidden"));
            y += 17 + 2;

            // Only cosmetics on the head get the position adjuster.
            if (CosmeticAdjust.onHead(def)) {
                boolean open = def.id().toString().equals(adjusting);
                hits.add(new Hit(A_TOGGLE, x, y, w, CHIP_H, group, -1, 0,
                        I18n.get(open ? "trnightmare.cosmetic.adjust.close"
                                : "trnightmare.cosmetic.adjust.open")));
                y += 17;
                if (open) {
                    y = adjustRows(hits, def, x, w, y, group);
                }
            }

            for (int o = 0; o < def.options().size(); o++) {
                CosmeticDef.OptionDef opt = def.options().get(o);
                hits.add(new Hit(LABEL, x, y, w, 9, group, o, -1, raceText(def, ".option." + opt.id(), opt.label())));
                y += 12;
                // A race color row uses 100000 + group * 64 + option as its expand key, while
                // plain color rows use their option id; expandedColor is compared against these
                // keys.
                if (opt.colors() != null) {
                    int value = raceValues(def)[o];
                    y = colorRow(hits, x, y, w, group, o, 100000 + group * 64 + o,
                            raceSwatchText(def, opt, value), -1);
                    continue;
                }
                int cx = x;
                for (int c = 0; c < opt.choices().size(); c++) {
                    String text = choiceText(def, opt, c);
                    int cw = Math.min(font.width(text) + 10 + (opt.colors() != null ? 7 : 0), w);
                    if (cx + cw > x + w && cx > x) {
                        cx = x;
                        y += 16;
                    }
                    hits.add(new Hit(R_CHIP, cx, y, cw, CHIP_H, group, o, c, text));
                    cx += cw + GAP;
                }
                y += 21;
            }
        }
        return y;
    }

    /**
     * The box is sized for seven axis rows plus the reset row: 4 + 105 + 2 + 13 + 4 = 128 px.
     */
    private int adjustRows(List<Hit> hits, CosmeticDef def, int x, int w, int y, int group) {
        int[] adjust = adjustOf(def);
        int row = 15;
        // Seven axis rows of 15 px plus the reset row.
        int boxH = 4 + 7 * row + 2 + CHIP_H + 4;
        hits.add(new Hit(A_BOX, x, y, w, boxH, group, -1, -1, ""));
        int ry = y + 4;
        int bw = 14;
        int vw = 44;
        int plusX = x + w - 4 - bw;
        int valueX = plusX - GAP - vw;
        int minusX = valueX - GAP - bw;
        for (int axis = 0; axis < 7; axis++) {
            hits.add(new Hit(LABEL, x + 4, ry + 2, minusX - x - 6, 9, group, -1, -1,
                    I18n.get("trnightmare.cosmetic.adjust.axis." + ADJUST_AXES[axis])));
            hits.add(new Hit(A_STEP, minusX, ry, bw, CHIP_H, group, axis, -1, "-"));
            hits.add(new Hit(A_VALUE, valueX, ry, vw, CHIP_H, group, axis, adjust[axis], adjustText(axis, adjust[axis])));
            hits.add(new Hit(A_STEP, plusX, ry, bw, CHIP_H, group, axis, 1, "+"));
            ry += row;
        }
        ry += 2;
        int rw = Math.min(48, w / 3);
        hits.add(new Hit(A_HINT, x + 4, ry + 3, w - rw - 12, 9, group, -1, -1,
                I18n.get("trnightmare.cosmetic.adjust.hint")));
        hits.add(new Hit(A_RESET, x + w - 4 - rw, ry, rw, CHIP_H, group, -1, 0,
                I18n.get("trnightmare.cosmetic.adjust.reset")));
        return y + boxH + 6;
    }

    private static String adjustText(int axis, int value) {
        // Offsets are kept in quarter pixels, scale in percent, rotations in degrees.
        return switch (axis) {
            case 3 -> value + "%";
            case 4, 5, 6 -> value == 0 ? "0\u00b0" : String.format(Locale.ROOT, "%+d\u00b0", value);
            // A value of -6 shows "-1.50 px", and 0 shows a bare "0 px" without a sign.
            default -> value == 0 ? "0 px" : String.format(Locale.ROOT, "%+.2f px", value / 4F);
        };
    }

    /**
     * Creates and stores a neutral array on first use, so opening an adjuster gives previewAdjust
     * something to return.
     */
    private int[] adjustOf(CosmeticDef def) {
        return adjusts.computeIfAbsent(def.id().toString(), id -> CosmeticAdjust.neutral());
    }

    /**
     * Clicking the open adjuster closes it and restores the tab's zoom. Clicking another opens it
     * facing front, standing, at MAX_ZOOM, with spin off.
     */
    private void toggleAdjust(Hit hit) {
        CosmeticDef def = defOf(hit);
        if (def == null) {
            return;
        }
        String id = def.id().toString();
        // Only one adjuster is open at a time.
        if (adjusting != null) {
            sendAdjust(adjusting);
        }
        if (id.equals(adjusting)) {
            adjusting = null;
            zoom = tab().back() ? 0.75F : 1F;
        } else {
            adjusting = id;
            spin = false;
            yaw = nearest(yaw, FRONT_YAW);
            pose = POSE_STAND;
            zoom = MAX_ZOOM;
        }
        pops.put(hit.key(), Util.getMillis());
        click();
    }

    /**
     * The step size comes from CosmeticAdjust and changes with Shift, and the result is clamped.
     * At a limit nothing changes and no click plays.
     */
    private void stepAdjust(Hit hit) {
        CosmeticDef def = defOf(hit);
        if (def == null) {
            return;
        }
        int axis = hit.option();
        int[] adjust = adjustOf(def);
        // choice is -1 for minus and +1 for plus.
        int next = CosmeticAdjust.clamp(axis, adjust[axis]
                + hit.choice() * CosmeticAdjust.step(axis, hasShiftDown()));
        if (next == adjust[axis]) {
            return;
        }
        adjust[axis] = next;
        // Only the local value moves here; tick() sends it once the edits pause.
        adjustEdited.put(def.id().toString(), Util.getMillis());
        pops.put(hit.key(), Util.getMillis());
        click();
    }

    /**
     * Does nothing when already neutral. Both the local and sent copies become neutral, so
     * sendAdjust finds nothing to send and the reset goes out as one packet instead.
     */
    private void resetAdjust(Hit hit) {
        CosmeticDef def = defOf(hit);
        if (def == null) {
            return;
        }
        String id = def.id().toString();
        if (CosmeticAdjust.isNeutral(adjustOf(def))) {
            return;
        }
        // Stamping the edit time keeps snapshots from bringing old offsets back for 1800 ms.
        adjusts.put(id, CosmeticAdjust.neutral());
        adjustSent.put(id, CosmeticAdjust.neutral());
        adjustEdited.put(id, Util.getMillis());
        react(hit);
        // Action -3 asks for a reset of the whole adjust.
        NightmareNetwork.sendToServer(new RaceCosmeticActionPacket(id, -3, 0));
    }

    /**
     * Sends one packet per axis that differs from the last sent copy, with action -10 - axis, so
     * axis 0 is -10 and axis 6 is -16. The sent copy is updated first, so a repeat call sends
     * nothing.
     */
    private void sendAdjust(String id) {
        int[] local = adjusts.get(id);
        if (local == null || Minecraft.getInstance().getConnection() == null) {
            return;
        }
        // Without a sent copy, the neutral array counts as sent, so neutral axes are never sent.
        int[] sent = adjustSent.computeIfAbsent(id, k -> CosmeticAdjust.neutral());
        for (int axis = 0; axis < 7; axis++) {
            if (local[axis] == sent[axis]) {
                continue;
            }
            sent[axis] = local[axis];
            NightmareNetwork.sendToServer(new RaceCosmeticActionPacket(id, -10 - axis, local[axis]));
        }
    }

    /**
     * Option sections and race tabs have separate layouts.
     */
    private List<Hit> layoutTab(Tab tab) {
        return tab.section() != null ? layout(tab.section()) : layoutRace(tab);
    }

    /**
     * Adds a swatch chip whose choice is the expand key. When that key is expanded it also adds
     * the chart cells (each choice an RGB color), the skin swatches, Default, and None when `none`
     * is 0 or more.
     */
    private int colorRow(List<Hit> hits, int x, int y, int w, int group, int option, int expandKey, String text, int none) {
        hits.add(new Hit(C_SWATCH, x, y, w, CHIP_H, group, option, expandKey, text));
        y += CHIP_H + 4;

        if (expandedColor == expandKey) {
            // Cells are a 24th of the width, at least 3 px. A 166 px column gives 6 px cells and a
            // 144 px chart set 11 px in; cell height is 5.
            int cell = Math.max(3, w / CHART_COLS);
            int chartW = cell * CHART_COLS;
            int cx = x + (w - chartW) / 2;
            int rows = CHART_ROWS.length + 1;   // + the achromatic strip
            int ch = Math.max(4, cell - 1);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < CHART_COLS; c++) {
                    hits.add(new Hit(C_CELL, cx + c * cell, y + r * ch, cell, ch, group, option, chartColor(r, c), ""));
                }
            }
            y += rows * ch + 4;
            // Swatches taken from the player's own skin.
            int[] skin = skinPalette();
            if (skin.length > 0) {
                hits.add(new Hit(LABEL, x, y, w, 9, group, option, -1, "From your skin"));
                y += 12;
                // Rows are rounded up: 30 skin colors fill 2 rows of 24.
                int skinRows = (skin.length + CHART_COLS - 1) / CHART_COLS;
                for (int i = 0; i < skin.length; i++) {
                    hits.add(new Hit(C_SKIN, cx + (i % CHART_COLS) * cell,
                            y + (i / CHART_COLS) * (ch + 1), cell, ch, group, option, skin[i], ""));
                }
                y += skinRows * (ch + 1) + 4;
            }
            // Default is always offered. None appears only for plain options with a none value
            // (race rows pass -1).
            hits.add(new Hit(C_DEFAULT, x, y, 54, CHIP_H, group, option, 0, "Default"));
            if (none >= 0) {
                hits.add(new Hit(C_NONE, x + 54 + GAP, y, 44, CHIP_H, group, option, none, "None"));
            }
            y += 17;
        }
        return y + 5;
    }

    /**
     * A 1 px border just outside the hit, so the cell itself stays visible.
     */
    private static void outline(GuiGraphics graphics, Hit hit, int color) {
        graphics.fill(hit.x() - 1, hit.y() - 1, hit.x() + hit.w() + 1, hit.y(), color);
        graphics.fill(hit.x() - 1, hit.y() + hit.h(), hit.x() + hit.w() + 1, hit.y() + hit.h() + 1, color);
        graphics.fill(hit.x() - 1, hit.y(), hit.x(), hit.y() + hit.h(), color);
        graphics.fill(hit.x() + hit.w(), hit.y(), hit.x() + hit.w() + 1, hit.y() + hit.h(), color);
    }

    /**
     * Plain options read values; race options read the def's stored value, or 0 when the def is
     * gone.
     */
    private int colorValue(Hit hit) {
        if (hit.group() < 0) {
            return value(hit.option());
        }
        CosmeticDef def = defOf(hit);
        return def == null ? 0 : raceValues(def)[hit.option()];
    }

    /**
     * Binds the skin texture and reads its size at mip level 0. Sizes outside 1..1024 give null.
     * The caller owns the returned image and must close it.
     */
    @Nullable
    private NativeImage downloadSkin() {
        // Reads the player's skin texture back from the GPU.
        if (minecraft == null || minecraft.player == null) {
            return null;
        }
        // The texture is looked up from the skin location the player currently uses.
        AbstractTexture texture = minecraft.getTextureManager().getTexture(minecraft.player.getSkin().texture());
        RenderSystem.bindTexture(texture.getId());
        int w = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        if (w <= 0 || h <= 0 || w > 1024 || h > 1024) {
            return null;
        }
        NativeImage image = new NativeImage(w, h, false);
        // Copies level 0 of the bound texture into the image.
        image.downloadTexture(0, false);
        return image;
    }

    /**
     * Distinct colors of the player's own skin, most used first, near-duplicates folded away. Read
     * once per screen.
     */
    private int[] skinPalette() {
        if (skinPalette != null) {
            return skinPalette;
        }
        // Cached as empty before any work, so a failure or early return is not retried on the next
        // frame.
        skinPalette = new int[0];
        if (minecraft == null || minecraft.player == null) {
            return skinPalette;
        }
        try {
            Map<Integer, Integer> counts = new HashMap<>();
            try (NativeImage image = downloadSkin()) {
                if (image == null) {
                    return skinPalette;
                }
                int w = image.getWidth();
                int h = image.getHeight();
                for (int py = 0; py < h; py++) {
                    for (int px = 0; px < w; px++) {
                        int abgr = image.getPixelRGBA(px, py);
                        if ((abgr >>> 24) < 0x80) {
                            continue; // mostly transparent pixels are skipped
                        }
                        // The pixel packs red in the low byte, so red and blue swap places to
                        // build 0xRRGGBB.
                        int rgb = (abgr & 0xFF) << 16 | (abgr >> 8 & 0xFF) << 8 | (abgr >> 16 & 0xFF);
                        counts.merge(rgb, 1, Integer::sum);
                    }
                }
            }
            List<Map.Entry<Integer, Integer>> sorted = new ArrayList<>(counts.entrySet());
            // Most frequent colors first, so the palette keeps the dominant ones.
            sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            List<Integer> picked = new ArrayList<>();
            for (Map.Entry<Integer, Integer> entry : sorted) {
                int rgb = entry.getKey();
                boolean near = false;
                for (int other : picked) {
                    int dr = (rgb >> 16 & 0xFF) - (other >> 16 & 0xFF);
                    int dg = (rgb >> 8 & 0xFF) - (other >> 8 & 0xFF);
                    int db = (rgb & 0xFF) - (other & 0xFF);
                    // Colors closer than 14 in RGB distance are folded. Grey 100 against grey 108
                    // is 192 < 196 and folds, while 110 gives 300 and stays. At most 48 colors are
                    // kept.
                    if (dr * dr + dg * dg + db * db < 14 * 14) {
                        near = true;
                        break;
                    }
                }
                if (!near) {
                    picked.add(rgb);
                    if (picked.size() >= 48) {
                        break;
                    }
                }
            }
            skinPalette = picked.stream().mapToInt(Integer::intValue).toArray();
        } catch (RuntimeException ex) {
            skinPalette = new int[0];
        }
        return skinPalette;
    }

    /**
     * Rows past CHART_ROWS form the greyscale strip; the others use hue col / 24, so the last
     * column stops short of wrapping back to the first hue.
     */
    private static int chartColor(int row, int col) {
        if (row >= CHART_ROWS.length) {
            // Column 0 is white and column 23 is black: g = round(255 * (1 - col / 23)).
            int g = Math.round(255 * (1F - col / (float) (CHART_COLS - 1)));
            return g << 16 | g << 8 | g;
        }
        return Color.HSBtoRGB(col / (float) CHART_COLS, CHART_ROWS[row][0], CHART_ROWS[row][1]) & 0xFFFFFF;
    }

    /**
     * A custom color shows its hex code. Negative values, or indexes past the last choice, read as
     * Default.
     */
    private String staticSwatchText(CosmeticOptions.Option o, int value) {
        if (CosmeticColor.custom(value)) {
            return String.format("#%06X", CosmeticColor.rgb(value));
        }
        if (value < 0) {
            return "Default";
        }
        return value < o.choices().length ? pretty(o.choices()[value]) : "Default";
    }

    /**
     * Same rules as staticSwatchText, with translated choice names.
     */
    private String raceSwatchText(CosmeticDef def, CosmeticDef.OptionDef opt, int value) {
        if (CosmeticColor.custom(value)) {
            return String.format("#%06X", CosmeticColor.rgb(value));
        }
        return value < 0 || value >= opt.choices().size() ? "Default" : choiceText(def, opt, value);
    }

    /**
     * Returns the RGB to show in the swatch chip, or -1 for none, which renderOptions turns into
     * the checker pattern.
     */
    private int swatchOf(Hit hit) {
        if (hit.group() < 0) {
            CosmeticOptions.Option o = CosmeticOptions.ALL.get(hit.option());
            int value = value(hit.option());
            return value < 0 ? -1 : o.swatch(value);
        }
        CosmeticDef def = defOf(hit);
        if (def == null) {
            return -1;
        }
        int value = raceValues(def)[hit.option()];
        if (CosmeticColor.custom(value)) {
            return CosmeticColor.rgb(value);
        }
        int[] colors = def.options().get(hit.option()).colors();
        // floorMod keeps any stored index in range: value 5 with 4 colors picks index 1, and -1
        // picks index 3.
        return colors == null ? -1 : colors[Math.floorMod(value, colors.length)];
    }

    /**
     * Inverse of the group built in raceRows. Callers route hits with group -1 elsewhere before
     * calling, so the group here is never negative.
     */
    @Nullable
    private CosmeticDef defOf(Hit hit) {
        int tabIndex = hit.group() / 64;
        int index = hit.group() % 64;
        if (tabIndex < 0 || tabIndex >= tabs.size()) {
            return null;
        }
        List<CosmeticDef> defs = tabs.get(tabIndex).defs();
        return index < defs.size() ? defs.get(index) : null;
    }

    /**
     * Lays out the current tab, clips to the content area and draws each hit by kind. It returns a
     * hovered, locked plain chip so render() can show why it is locked.
     */
    @Nullable
    private Hit renderOptions(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal,
                              int mouseX, int mouseY, float swap, float ease, float time, long now) {
        Tab tab = tab();
        int panelX = optX + optDx;
        kit.drawPanel(graphics, panelX, bodyY, optW, bodyH, pal);
        kit.renderPanelHeader(graphics, panelX, bodyY, optW, tab.title(), statusText(tab), pal);

        List<Hit> hits = layoutTab(tab);
        // Hover counts only inside the scroll viewport, so chips clipped out of view don't react.
        boolean inView = inside(mouseX, mouseY, optLeft() - 2, optTop() - 2, optWidth() + 4, optHeight() + 2);
        Hit tooltip = null;
        Hit hoverCell = null;
        Hit pickedCell = null;
        // The clip's left edge follows a positive slide, so content is not drawn outside the
        // sliding panel.
        int clipX = optLeft() - 3 + Math.max(0, optDx);
        graphics.enableScissor(clipX, optTop() - 2, optLeft() + optWidth() + 3, optTop() + optHeight());

        for (Hit hit : hits) {
            boolean hovered = inView && inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h());
            switch (hit.kind()) {
                case LABEL -> {
                    graphics.fill(hit.x(), hit.y() + 3, hit.x() + 3, hit.y() + 6, pal.edgeColor());
                    graphics.drawString(font, kit.truncateToWidth(hit.text(), hit.w() - 8),
                            hit.x() + 6, hit.y(), TEXT_MUTED, false);
                }
                case TOGGLE -> drawChip(graphics, pal, hit, value(hit.option()) == 1, hovered, false,
                        ease, time, now, -1);
                case ALL -> drawChip(graphics, pal, hit, false, hovered, false, ease, time, now, -1);
                case HEADING -> {
                    graphics.drawString(font, hit.text(), hit.x(), hit.y(), TEXT_MAIN, false);
                    int lineX = hit.x() + font.width(hit.text()) + 6;
                    graphics.fill(lineX, hit.y() + 4, hit.x() + hit.w() - 76, hit.y() + 5, pal.divider());
                }
                case R_TITLE -> {
                    graphics.fill(hit.x(), hit.y() + 1, hit.x() + 5, hit.y() + 6, pal.edgeColor());
                    graphics.fill(hit.x() + 1, hit.y() + 2, hit.x() + 4, hit.y() + 5, pal.accentColor());
                    graphics.drawString(font, kit.truncateToWidth(hit.text(), hit.w() - 9),
                            hit.x() + 9, hit.y(), TEXT_MAIN, false);
                }
                case R_LINE -> graphics.fill(hit.x(), hit.y(), hit.x() + hit.w(), hit.y() + 1, pal.divider());
                // Chart and skin cells are plain fills. The hovered cell and the first cell
                // matching the current color are remembered and outlined after the loop, so their
                // borders sit above neighboring cells.
                case C_CELL, C_SKIN -> {
                    graphics.fill(hit.x(), hit.y(), hit.x() + hit.w(), hit.y() + hit.h(), 0xFF000000 | hit.choice());
                    if (hovered) {
                        hoverCell = hit;
                    } else if (pickedCell == null && swatchOf(hit) == hit.choice()) {
                        pickedCell = hit;
                    }
                }
                case S_SLIDER -> drawSlider(graphics, pal, hit, hovered);
                case F_TOGGLE -> drawChip(graphics, pal, hit,
                        SCALE_FACE_ID.equals(adjusting), hovered, false, ease, time, now, -1);
                case F_STEP -> {
                    int value = scaleFace(hit.option());
                    // A step button dims at its limit: minus at faceMin, plus at faceMax.
                    boolean limit = hit.choice() < 0
                            ? value <= DragonScaleCosmetics.faceMin(hit.option())
                            : value >= DragonScaleCosmetics.faceMax(hit.option());
                    drawChip(graphics, pal, hit, false, hovered, limit, ease, time, now, -1);
                }
                case F_VALUE -> {
                    // Shared mode marks values away from neutral; per target it marks axes that
                    // don't inherit.
                    boolean moved = (takeOverTab() || value(CosmeticOptions.DRAGON_SCALE_TARGET) <= 0)
                            ? hit.choice() != DragonScaleCosmetics.faceNeutral(hit.option())
                            : !scaleFaceInherited(hit.option());
                    graphics.fill(hit.x(), hit.y(), hit.x() + hit.w(), hit.y() + hit.h(), withAlpha(0, 0x60));
                    int vw = font.width(hit.text());
                    graphics.drawString(font, hit.text(), hit.x() + (hit.w() - vw) / 2, hit.y() + 3,
                            moved ? TEXT_MAIN : TEXT_DIM, false);
                    if (moved) {
                        graphics.fill(hit.x() + 2, hit.y() + hit.h() - 2, hit.x() + hit.w() - 2,
                                hit.y() + hit.h() - 1, withAlpha(pal.edgeColor(), 0xA0));
                    }
                }
                case F_RESET -> drawChip(graphics, pal, hit, false, hovered, scaleFaceNeutral(),
                        ease, time, now, -1);
                case F_AUTO -> drawChip(graphics, pal, hit, false, hovered, false,
                        ease, time, now, -1);
                case S_DEFAULT -> drawChip(graphics, pal, hit, value(hit.option()) == 0, hovered, false,
                        ease, time, now, -1);
                case R_OUTLINE -> {
                    CosmeticDef def = defOf(hit);
                    drawChip(graphics, pal, hit, def != null && raceOutline(def), hovered, false, ease, time, now, -1);
                }
                case R_SHOW -> {
                    CosmeticDef def = defOf(hit);
                    drawChip(graphics, pal, hit, def != null && raceOn(def), hovered, false, ease, time, now, -1);
                }
                case R_CHIP -> {
                    CosmeticDef def = defOf(hit);
                    if (def != null) {
                        int[] values = raceValues(def);
                        int[] colors = def.options().get(hit.option()).colors();
                        drawChip(graphics, pal, hit, values[hit.option()] == hit.choice(), hovered,
                                raceLock(def, hit) != null, ease, time, now, colors == null ? -1 : colors[hit.choice()]);
                    }
                }
                case C_SWATCH -> {
                    int swatch = swatchOf(hit);
                    drawChip(graphics, pal, hit, expandedColor == hit.choice(), hovered, false, ease, time, now,
                            swatch < 0 ? -2 : swatch);
                    String arrow = expandedColor == hit.choice() ? "-" : "+";
                    graphics.drawString(font, arrow, hit.x() + hit.w() - 8, hit.y() + 3, TEXT_DIM, false);
                }
                case C_DEFAULT -> drawChip(graphics, pal, hit, !CosmeticColor.custom(colorValue(hit)),
                        hovered, false, ease, time, now, -1);
                case C_NONE -> drawChip(graphics, pal, hit, colorValue(hit) == hit.choice(),
                        hovered, false, ease, time, now, -1);
                case A_TOGGLE -> {
                    CosmeticDef def = defOf(hit);
                    drawChip(graphics, pal, hit, def != null && def.id().toString().equals(adjusting),
                            hovered, false, ease, time, now, -1);
                }
                case A_STEP -> {
                    CosmeticDef def = defOf(hit);
                    int value = def == null ? 0 : adjustOf(def)[hit.option()];
                    boolean limit = hit.choice() < 0 ? value <= CosmeticAdjust.min(hit.option())
                            : value >= CosmeticAdjust.max(hit.option());
                    drawChip(graphics, pal, hit, false, hovered, limit, ease, time, now, -1);
                }
                case A_RESET -> {
                    CosmeticDef def = defOf(hit);
                    drawChip(graphics, pal, hit, false, hovered,
                            def == null || CosmeticAdjust.isNeutral(adjustOf(def)),
                            ease, time, now, -1);
                }
                case A_VALUE -> {
                    boolean moved = hit.choice() != CosmeticAdjust.neutral(hit.option());
                    graphics.fill(hit.x(), hit.y(), hit.x() + hit.w(), hit.y() + hit.h(), withAlpha(0, 0x60));
                    int vw = font.width(hit.text());
                    graphics.drawString(font, hit.text(), hit.x() + (hit.w() - vw) / 2, hit.y() + 3,
                            moved ? TEXT_MAIN : TEXT_DIM, false);
                    if (moved) {
                        graphics.fill(hit.x() + 2, hit.y() + hit.h() - 2, hit.x() + hit.w() - 2,
                                hit.y() + hit.h() - 1, withAlpha(pal.edgeColor(), 0xA0));
                    }
                }
                case A_HINT -> graphics.drawString(font, kit.truncateToWidth(hit.text(), hit.w()),
                        hit.x(), hit.y(), TEXT_DIM, false);
                case A_BOX -> {
                    graphics.fill(hit.x(), hit.y(), hit.x() + hit.w(), hit.y() + hit.h(), withAlpha(pal.panelDeep(), 200));
                    graphics.fill(hit.x(), hit.y(), hit.x() + 1, hit.y() + hit.h(), pal.edgeColor());
                    graphics.fill(hit.x(), hit.y(), hit.x() + hit.w(), hit.y() + 1, pal.divider());
                    graphics.fill(hit.x(), hit.y() + hit.h() - 1, hit.x() + hit.w(), hit.y() + hit.h(), pal.divider());
                }
                // Plain option chips land here: they are selected when they equal the stored value
                // and dimmed when locked.
                default -> {
                    CosmeticOptions.Option o = CosmeticOptions.ALL.get(hit.option());
                    boolean locked = locked(o, hit.choice());
                    drawChip(graphics, pal, hit, value(hit.option()) == hit.choice(), hovered, locked,
                            ease, time, now, -1);
                    if (locked && hovered) {
                        tooltip = hit;
                    }
                }
            }
        }

        // Drawn after every cell, so neighboring cells don't cover the outlines.
        if (pickedCell != null) {
            outline(graphics, pickedCell, pal.edgeColor());
        }
        if (hoverCell != null) {
            outline(graphics, hoverCell, 0xFFFFFFFF);
        }

        // During a tab swap, a veil over the content fades from about 80% to nothing.
        if (swap < 1F) {
            graphics.fill(clipX, optTop() - 2, optLeft() + optWidth() + 3, optTop() + optHeight(),
                    withAlpha(pal.panelDeep(), Math.round((1F - swap) * 208F)));
        }
        graphics.disableScissor();

        // The scroll bar appears only when the content is taller than the viewport.
        if (contentHeight > optHeight()) {
            kit.drawScrollBar(graphics, panelX + optW - 10, optTop(), optHeight(),
                    contentHeight, optHeight(), Math.round(optScroll), pal);
        }
        return tooltip;
    }

    /**
     * Shared look of every button-like hit: a lift on hover, a scale pop after a click, colors
     * blended from idle through hover to selected, an underline or lamp for state, a passing glint
     * when selected, and a color square or checker when a swatch is given.
     */
    private void drawChip(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, Hit hit,
                          boolean selected, boolean hovered, boolean locked,
                          float ease, float time, long now, int swatch) {
        int key = hit.key();
        float hv = approach(hoverAnim, key, hovered && !locked ? 1F : 0F, ease);
        float sv = approach(selectAnim, key, selected ? 1F : 0F, ease);
        float pop = pop(key, now);

        int x = hit.x();
        int w = hit.w();
        int h = hit.h();
        // Hover lifts the chip up to 1 px.
        int y = hit.y() - Math.round(hv);

        graphics.pose().pushPose();
        if (pop >= 0F) {
            // The pop swells to 114% at its middle and back to 100% over POP_MS, scaled about the
            // chip's center.
            float s = 1F + 0.14F * Mth.sin(pop * (float) Math.PI);
            float cx = x + w / 2F;
            float cy = y + h / 2F;
            graphics.pose().translate(cx, cy, 0F);
            graphics.pose().scale(s, s, 1F);
            graphics.pose().translate(-cx, -cy, 0F);
        }

        // Locked chips skip the hover and selection blends and use the disabled colors.
        int fill = locked ? pal.buttonDisabled()
                : lerpArgb(lerpArgb(pal.rowIdle(), pal.rowHover(), hv), pal.rowSelected(), sv);
        int border = locked ? 1883258960
                : lerpArgb(lerpArgb(pal.secondaryDivider(), pal.accentColor(), hv), pal.edgeColor(), sv);

        graphics.fill(x, y, x + w, y + h, fill);
        graphics.fill(x, y, x + w, y + 1, border);
        graphics.fill(x, y + h - 1, x + w, y + h, border);
        graphics.fill(x, y, x + 1, y + h, border);
        graphics.fill(x + w - 1, y, x + w, y + h, border);
        boolean led = hit.kind() == TOGGLE || hit.kind() == R_SHOW
                || hit.kind() == R_OUTLINE || hit.kind() == A_TOGGLE || hit.kind() == F_TOGGLE;
        // The underline grows from the center as selection eases in; lamp chips show state in the
        // lamp instead.
        if (sv > 0.01F && !led) {
            int uw = Math.round((w - 4) * sv);
            int ux = x + (w - uw) / 2;
            graphics.fill(ux, y + h - 3, ux + uw, y + h - 2, pal.edgeColor());
        }

        // Selected chips get a passing glint.
        if (sv > 0.6F) {
            // Each chip's key shifts the glint's phase so selected chips don't flash together. The
            // glint runs every w + 90 units and starts 30 before the left edge.
            float sweep = (time * 1.6F + Math.abs(key) * 13F) % (w + 90F) - 30F;
            if (sweep >= 0F && sweep < w) {
                int bx = x + (int) sweep;
                graphics.fill(Math.max(x + 1, bx), y + 1, Math.min(x + w - 1, bx + 2), y + h - 1, 0x38FFFFFF);
            }
        }

        // Toggles show their state in a lamp.
        int textX = x;
        int textW = w;
        // Lamp chips, swatch chips (0 or more) and checker chips (-2) each reserve room on the
        // left and shift the text right.
        if (led) {
            int lamp = lerpArgb(-12962744, pal.edgeColor(), sv);
            graphics.fill(x + 4, y + 5, x + 7, y + 8, lamp);
            if (sv > 0.3F) {
                graphics.fill(x + 3, y + 4, x + 8, y + 9, withAlpha(pal.edgeColor(), Math.round(0x40 * sv)));
            }
            textX += 6;
            textW -= 6;
        } else if (swatch >= 0) {
            graphics.fill(x + 3, y + 3, x + 9, y + 10, -15988208);
            graphics.fill(x + 4, y + 4, x + 8, y + 9, 0xFF000000 | swatch);
            textX += 7;
            textW -= 7;
        } else if (swatch == -2) {
            graphics.fill(x + 3, y + 3, x + 9, y + 10, -15988208);
            for (int cy = 0; cy < 5; cy++) {
                for (int cx = 0; cx < 4; cx++) {
                    graphics.fill(x + 4 + cx, y + 4 + cy, x + 5 + cx, y + 5 + cy,
                            (cx + cy) % 2 == 0 ? -1514256 : -8751992);
                }
            }
            textX += 7;
            textW -= 7;
        }

        // Text is cut to fit what is left and centered in it.
        String text = kit.truncateToWidth(hit.text(), textW - 4);
        int color = locked ? TEXT_DIM : lerpArgb(TEXT_MUTED, TEXT_MAIN, Math.max(hv, sv));
        graphics.drawString(font, text, textX + (textW - font.width(text)) / 2, y + 3, color, false);
        graphics.pose().popPose();
    }

    /**
     * Stores the eased value per key, so the value persists across rebuilt layouts.
     */
    private float approach(Map<Integer, Float> map, int key, float target, float ease) {
        float v = Mth.lerp(ease, map.getOrDefault(key, 0F), target);
        map.put(key, v);
        return v;
    }

    /**
     * Returns progress 0 to 1, or -1 when no pop is running, and removes the entry once it
     * finishes.
     */
    private float pop(int key, long now) {
        Long start = pops.get(key);
        if (start == null) {
            return -1F;
        }
        float p = (now - start) / (float) POP_MS;
        if (p >= 1F) {
            pops.remove(key);
            return -1F;
        }
        return p;
    }

    /**
     * The stage minus the control strip: the area the model is framed in and dragged in.
     */
    private int viewHeight() {
        return bodyH - CONTROLS_H;
    }

    /**
     * Five view buttons centered along the stage bottom, each at most 42 px wide. The third names
     * the zoom it switches to, and the last shows the current pose. rise shifts them with the open
     * animation; mouseClicked passes 0.
     */
    private List<Hit> controls(int rise) {
        List<Hit> hits = new ArrayList<>();
        // The labels' order matches the choice numbers that mouseClicked switches on.
        String[] labels = {"Front", "Back", zoom > 1.5F ? "Body" : "Face", "Spin", POSES[pose]};
        int bw = Math.min(42, (stageW - 16 - GAP * 4) / labels.length);
        int total = bw * labels.length + GAP * (labels.length - 1);
        int bx = stageX + (stageW - total) / 2;
        int by = bodyY + bodyH - (CHIP_H + 6) + rise;
        for (int i = 0; i < labels.length; i++) {
            hits.add(new Hit(CONTROL, bx + i * (bw + GAP), by, bw, CHIP_H, -1, i, labels[i]));
        }
        return hits;
    }

    /**
     * Draws the stage backdrop and frame, works out the preview scale, then draws the particles,
     * pedestal and model under a scissor. The flash ring, toast and controls are drawn above them.
     */
    private void renderStage(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal,
                             int mouseX, int mouseY, int rise, float partial, float time, long now, float ease) {
        int x = stageX;
        int y = bodyY + rise;
        int w = stageW;
        int h = bodyH;
        int viewH = viewHeight();

        // The backdrop is a vertical gradient of the theme accent mixed into two dark tones.
        int top = withAlpha(NightmareFrameKit.mixOpaque(pal.accentColor(), -16382966, 0.45F), 240);
        int bottom = withAlpha(NightmareFrameKit.mixOpaque(pal.accentColor(), -16645884, 0.86F), 244);
        graphics.fillGradient(x, y, x + w, y + h, top, bottom);

        graphics.fill(x, y, x + w, y + 1, pal.edgeColor());
        graphics.fill(x, y + h - 1, x + w, y + h, pal.edgeColor());
        graphics.fill(x, y, x + 1, y + h, pal.supportColor());
        graphics.fill(x + w - 1, y, x + w, y + h, pal.supportColor());

        // Corner brackets frame the stage.
        int bracket = withAlpha(pal.edgeColor(), 0xC0);
        // Corners 0 and 2 are on the left, 0 and 1 at the top; each bracket is two 7 px bars.
        for (int corner = 0; corner < 4; corner++) {
            int bx = (corner % 2 == 0) ? x + 4 : x + w - 11;
            int by = (corner < 2) ? y + 4 : y + h - 11;
            int hx = (corner % 2 == 0) ? bx : bx + 5;
            int vy = (corner < 2) ? by : by + 5;
            graphics.fill(bx, vy, bx + 7, vy + 2, bracket);
            graphics.fill(hx, by, hx + 2, by + 7, bracket);
        }

        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // Refreshed before the model draws, so the dragon form follows the latest option values.
        updatePreviewForm(player);
        float formH = player == null ? 1.8F : RaceCosmeticsClient.formHeight(player);
        float zoomT = Mth.clamp((shownZoom - 1F) / (MAX_ZOOM - 1F), 0F, 1F);

        // Pixels per block fit 72% of the view to the form height, times zoom. A 250 px view and a
        // 1.8 block form at zoom 1 give 224 * 0.72 / 1.8 = 89.6.
        float perBlock = (viewH - 26) * 0.72F / formH * shownZoom;
        // focus is the body height put at the view center: 42% of the form at rest (28% when
        // swimming), easing to 86% as zoom reaches MAX_ZOOM. In the example, feetY lies about 67
        // px below center.
        float rest = pose == POSE_SWIM ? formH * 0.28F : formH * 0.42F;
        float focus = Mth.lerp(zoomT, rest, formH * 0.86F);
        float cx = x + w / 2F;
        float cy = y + viewH / 2F - 4F;
        float feetY = cy + focus * perBlock;

        // Saved for spawn() and burst(), which run outside render.
        feetLocal = feetY - y;
        centerLocal = cy - y;

        int icx = Math.round(cx);
        int icy = Math.round(cy);
        // Four soft halo rectangles, drawn largest first, each pulsing slightly out of phase.
        for (int r = 3; r >= 0; r--) {
            float pulse = 1F + 0.04F * Mth.sin(time * 0.06F + r);
            int half = Math.round((26 + r * 18) * pulse);
            int tall = Math.round(half * 1.15F);
            graphics.fill(icx - half, icy - tall, icx + half, icy + tall,
                    withAlpha(pal.supportColor(), 0x07 + (3 - r) * 0x04));
        }
        graphics.fill(x + 1, Math.round(feetY) + 10, x + w - 1, Math.round(feetY) + 11, withAlpha(pal.supportColor(), 0x30));

        graphics.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        renderMotes(graphics, x, y, partial);
        renderPedestal(graphics, pal, cx, feetY, perBlock, time);

        if (player != null) {
            // After 2.5 s without input, a sway of up to 22 degrees fades in over 1.5 s; spin or
            // dragging turns it off.
            long idleFor = now - lastInteract;
            float idle = spin || dragging ? 0F : Mth.clamp((idleFor - 2500L) / 1500F, 0F, 1F);
            float facing = shownYaw + idle * Mth.sin(time * 0.02F) * 22F;
            // The undead branch is chosen by section id.
            CosmeticOptions.Section shown = tabs.isEmpty() ? null : tab().section();
            if (shown != null && shown.id() == CosmeticOptions.NECRO_SECTION) {
                // The necro section previews the undead instead of the player.
                renderUndead(graphics, cx, cy, feetY, w, viewH, facing);
            } else {
                renderPlayer(graphics, player, cx, cy, perBlock, focus, facing);
            }
        }
        graphics.disableScissor();

        // Overlays draw above the entity preview.
        graphics.pose().pushPose();
        graphics.pose().translate(0F, 0F, OVERLAY_Z);

        // The ring grows from 12 px toward 42% of the smaller stage side and fades out over
        // FLASH_MS; the stamp is cleared once it ends.
        if (flashAt > 0L) {
            float e = (now - flashAt) / (float) FLASH_MS;
            if (e < 1F) {
                float grow = easeOut(e);
                int rx = Math.round(12 + grow * Math.min(w, viewH) * 0.42F);
                ring(graphics, icx, icy, rx, Math.round(rx * 1.2F), 2,
                        withAlpha(pal.edgeColor(), Math.round((1F - e) * 0xB0)));
            } else {
                flashAt = 0L;
            }
        }
        renderToast(graphics, pal, x, y, w, now);

        // Zoom counts as selected above 1.5, spin while spinning, and pose when it is anything but
        // standing.
        for (Hit hit : controls(rise)) {
            boolean selected = switch (hit.choice()) {
                case 2 -> zoom > 1.5F;
                case 3 -> spin;
                case 4 -> pose != POSE_STAND;
                default -> false;
            };
            drawChip(graphics, pal, hit, selected, inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h()),
                    false, ease, time, now, -1);
        }
        graphics.pose().popPose();

    }

    /**
     * Each mote fades in over the first 20% of its life and out over the rest. Positions are
     * interpolated between ticks with partial, and each style has its own shape and opacity.
     */
    private void renderMotes(GuiGraphics graphics, int x, int y, float partial) {
        for (Mote m : motes) {
            float life = Mth.clamp((m.age + partial) / m.life, 0F, 1F);
            // Life 0.1 gives alpha 0.5, and life 0.6 gives 0.5 again.
            float a = life < 0.2F ? life / 0.2F : 1F - (life - 0.2F) / 0.8F;
            int px = x + Math.round(Mth.lerp(partial, m.px, m.x));
            int py = y + Math.round(Mth.lerp(partial, m.py, m.y));
            switch (m.style) {
                case EMBER -> {
                    a *= 0.7F + 0.3F * Mth.sin(m.age * 1.7F + m.x);
                    graphics.fill(px, py, px + m.size, py + m.size, withAlpha(m.color, Math.round(a * 0xE0)));
                }
                case SPARKLE -> {
                    int arm = Math.round(Mth.sin(life * (float) Math.PI) * (m.size + 1));
                    int color = withAlpha(m.color, Math.round(a * 0xF0));
                    graphics.fill(px - arm, py, px + arm + 1, py + 1, color);
                    graphics.fill(px, py - arm, px + 1, py + arm + 1, color);
                }
                case DROP -> graphics.fill(px, py, px + 1, py + 3, withAlpha(m.color, Math.round(a * 0xC0)));
                case GUST -> graphics.fill(px, py, px + m.size, py + 1, withAlpha(m.color, Math.round(a * 0x90)));
                case BUBBLE -> {
                    // Bubbles wobble 1.5 px sideways and get a hollow square with a white
                    // highlight.
                    int bx = px + Math.round(Mth.sin((m.age + partial) * 0.3F + m.x) * 1.5F);
                    int s = m.size + 1;
                    int color = withAlpha(m.color, Math.round(a * 0xB0));
                    graphics.fill(bx, py, bx + s, py + 1, color);
                    graphics.fill(bx, py + s - 1, bx + s, py + s, color);
                    graphics.fill(bx, py + 1, bx + 1, py + s - 1, color);
                    graphics.fill(bx + s - 1, py + 1, bx + s, py + s - 1, color);
                    graphics.fill(bx + 1, py + 1, bx + 2, py + 2, withAlpha(0xFFFFFF, Math.round(a * 0x90)));
                }
                default -> graphics.fill(px, py, px + m.size, py + m.size, withAlpha(m.color, Math.round(a * 0xC8)));
            }
        }

    }

    /**
     * A glow, three stacked slabs narrowing downward, a row of pulsing lights on the middle slab,
     * and a shadow under the feet, all scaled from pixels per block with a 14 px minimum
     * half-width.
     */
    private void renderPedestal(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal,
                                float cx, float feetY, float perBlock, float time) {
        int fy = Math.round(feetY);
        int c = Math.round(cx);
        // The slab is 62% of a block wide on each side of center.
        int half = Math.max(14, Math.round(perBlock * 0.62F));

        graphics.fill(c - half - 10, fy - 2, c + half + 10, fy + 12, withAlpha(pal.edgeColor(), 0x10));

        // Tiered slab under the feet.
        graphics.fill(c - half, fy, c + half, fy + 3,
                withAlpha(NightmareFrameKit.mixOpaque(pal.edgeColor(), pal.accentColor(), 0.55F), 224));
        graphics.fill(c - half, fy, c + half, fy + 1, withAlpha(pal.edgeColor(), 240));
        int mid = Math.round(half * 0.86F);
        graphics.fill(c - mid, fy + 3, c + mid, fy + 7,
                withAlpha(NightmareFrameKit.mixOpaque(pal.accentColor(), 0xFF000000, 0.35F), 232));
        int low = Math.round(half * 0.70F);
        graphics.fill(c - low, fy + 7, c + low, fy + 10,
                withAlpha(NightmareFrameKit.mixOpaque(pal.accentColor(), 0xFF000000, 0.60F), 232));

        // At least three lights, spaced evenly across the middle slab.
        int count = Math.max(3, mid / 6);
        for (int i = 0; i < count; i++) {
            int rx = c - mid + 3 + Math.round((float) (i * (mid * 2 - 8)) / Math.max(1, count - 1));
            float glow = 0.5F + 0.5F * Mth.sin(time * 0.18F - i * 0.9F);
            graphics.fill(rx, fy + 4, rx + 2, fy + 6,
                    withAlpha(pal.supportColor(), Math.round(48F + glow * 176F)));
        }

        int shade = Math.round(half * 0.55F);
        graphics.fill(c - shade, fy - 1, c + shade, fy + 1, 0x50000000);
        graphics.fill(c - shade * 2 / 3, fy - 2, c + shade * 2 / 3, fy - 1, 0x30000000);
    }

    /**
     * Saves the player's rotations, turns the body, head and view to the preview facing with zero
     * pitch, renders the preview with the static flags set, then restores everything. The finally
     * block guarantees the flags are cleared even if the render throws.
     */
    private void renderPlayer(GuiGraphics graphics, LocalPlayer player, float cx, float cy,
                              float perBlock, float focus, float facing) {
        // Upside-down model pose with a slight camera tilt, passed to the inventory entity
        // renderer.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(0.1F);
        pose.mul(camera);

        // All eight rotation fields, current and previous, are saved, because the renderer
        // interpolates between them.
        float bodyRot = player.yBodyRot;
        float bodyRotO = player.yBodyRotO;
        float yRot = player.getYRot();
        float yRotO = player.yRotO;
        float xRot = player.getXRot();
        float xRotO = player.xRotO;
        float headRot = player.yHeadRot;
        float headRotO = player.yHeadRotO;
        // 180 is added to the facing before it is applied.
        float turned = 180F + facing;
        player.yBodyRot = turned;
        player.yBodyRotO = turned;
        player.setYRot(turned);
        player.yRotO = turned;
        player.setXRot(0F);
        player.xRotO = 0F;
        player.yHeadRot = turned;
        player.yHeadRotO = turned;

        // Marks are forced during the preview unless DEMON_MARK_MODE is 3.
        previewMarks = value(CosmeticOptions.DEMON_MARK_MODE) != 3;
        previewing = true;
        previewPose = this.pose;
        // These flags are read by the static accessors while the render call below runs.
        previewScales = scalePreviewElement();
        // Face fit shows only while a scale element is previewed and the face adjuster is open;
        // take-over fit only on the take-over tab with it open.
        previewFaceFit = previewScales >= 0 && SCALE_FACE_ID.equals(adjusting);
        previewTakeOverFit = takeOverTab() && SCALE_FACE_ID.equals(adjusting);
        graphics.pose().pushPose();
        graphics.pose().translate(0F, 0F, ENTITY_Z);
        // ENTITY_Z lifts the model above the stage fills drawn earlier.
        try {
            InventoryScreen.renderEntityInInventory(graphics, cx, cy, perBlock,
                    new Vector3f(0F, focus, 0F), pose, camera, player);
        } finally {
            graphics.pose().popPose();
            previewMarks = false;
            previewing = false;
            previewScales = -1;
            previewFaceFit = false;
            previewTakeOverFit = false;
        }

        // Restored after the render, so the world view of the player is not left turned.
        player.yBodyRot = bodyRot;
        player.yBodyRotO = bodyRotO;
        player.setYRot(yRot);
        player.yRotO = yRotO;
        player.setXRot(xRot);
        player.xRotO = xRotO;
        player.yHeadRot = headRot;
        player.yHeadRotO = headRotO;
    }

    /**
     * Shows the three undead models side by side. It creates each lazily and creates it again when
     * the level changes, applies the preview tints from the necro option slots, turns it to the
     * preview facing, and places it in front of the camera before rendering.
     */
    private void renderUndead(GuiGraphics graphics, float cx, float cy, float feetY, int w, int viewH, float facing) {
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        ClientLevel level = minecraft.level;
        @SuppressWarnings("unchecked")
        var types = List.of(
                (EntityType<? extends NecroUndeadEntity>) NecronomiconRegistration.IMITATION_LICH.get(),
                (EntityType<? extends NecroUndeadEntity>) NecronomiconRegistration.DEATH_KNIGHT.get(),
                (EntityType<? extends NecroUndeadEntity>) NecronomiconRegistration.DEATH_REAPER.get());
        // Tint slots per model and the first cosmetic part each one starts at.
        int[] counts = {2, 2, 3};
        // Tint slot k of model i reads option NECRO_OPTIONS + firsts[i] + k, so the lich reads two
        // slots from its shroud part onward and the reaper three.
        int[] firsts = {NecroCosmetics.Part.LICH_SHROUD.ordinal(), NecroCosmetics.Part.KNIGHT_ARMOR.ordinal(),
                NecroCosmetics.Part.REAPER_SUIT.ordinal()};
        // Scaled so the three models fit side by side.
        float perBlock = Math.min((viewH - 26) * 0.72F / 2.7F * shownZoom,
                w * 0.95F / 4.4F * shownZoom);
        // Models stand 1.45 blocks apart, with the second one centered.
        float spacing = 1.45F * perBlock;
        Vec3 camPos = minecraft.gameRenderer.getMainCamera().getPosition();
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(0.1F);
        pose.mul(camera);
        float turned = 180F + facing;
        for (int i = 0; i < types.size(); i++) {
            NecroUndeadEntity undead = this.undead[i];
            // A cached entity from another level is replaced; if create returns null that model is
            // skipped.
            if (undead == null || undead.level() != level) {
                undead = types.get(i).create(level);
                this.undead[i] = undead;
            }
            if (undead == null) {
                continue;
            }
            // Tints come from the current option values, so each frame shows the latest edits.
            for (int k = 0; k < counts[i]; k++) {
                undead.previewTint(k, value(CosmeticOptions.NECRO_OPTIONS + firsts[i] + k));
            }

            // Face the preview yaw and sit just in front of the camera.
            undead.yBodyRot = turned;
            undead.yBodyRotO = turned;
            undead.setYRot(turned);
            undead.yRotO = turned;
            undead.yHeadRot = turned;
            undead.yHeadRotO = turned;
            // The entity is placed 4 blocks behind the camera along its facing and 1.2 lower. The
            // previous position is set equal, so there is no interpolation streak.
            Vec3 fwd = Vec3.directionFromRotation(0F, turned);
            Vec3 at = camPos.subtract(fwd.scale(4.0)).subtract(0, 1.2, 0);
            undead.setPos(at.x, at.y, at.z);
            undead.xo = at.x;
            undead.yo = at.y;
            undead.zo = at.z;

            // Index 0 goes left, 1 stays centered and 2 goes right.
            float ox = (i - 1) * spacing;
            graphics.pose().pushPose();
            graphics.pose().translate(0F, 0F, ENTITY_Z);
            try {
                InventoryScreen.renderEntityInInventory(graphics, cx + ox, cy, perBlock,
                        new Vector3f(0F, (feetY - cy) / perBlock, 0F), pose, camera, undead);
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    /**
     * The toast drops in over 220 ms, fades out over the last 400 ms, and is skipped below 5%
     * alpha. The notice is cleared once TOAST_MS has passed.
     */
    private void renderToast(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, int x, int y, int w, long now) {
        if (notice == null) {
            return;
        }
        long age = now - noticeAt;
        if (age >= TOAST_MS) {
            notice = null;
            return;
        }
        // Alpha is in * out, so a toast 3400 ms old is at half opacity.
        float in = easeOut(age / 220F);
        float out = age > TOAST_MS - 400L ? (TOAST_MS - age) / 400F : 1F;
        float a = in * out;
        if (a < 0.05F) {
            return;
        }

        String text = kit.truncateToWidth(notice.getString(), w - 24);
        int tw = font.width(text) + 14;
        int tx = x + (w - tw) / 2;
        int ty = y + 8 + Math.round((in - 1F) * 14F);
        graphics.fill(tx, ty, tx + tw, ty + 15, withAlpha(pal.panelDeep(), Math.round(0xE8 * a)));
        int border = withAlpha(WARNING, Math.round(0xFF * a));
        graphics.fill(tx, ty, tx + tw, ty + 1, border);
        graphics.fill(tx, ty + 14, tx + tw, ty + 15, border);
        graphics.fill(tx, ty, tx + 1, ty + 15, border);
        graphics.fill(tx + tw - 1, ty, tx + tw, ty + 15, border);
        graphics.drawString(font, text, tx + 7, ty + 4, withAlpha(WARNING, Math.max(8, Math.round(0xFF * a))), false);
    }

    /**
     * Shows the tab hint, marked in warning color when the tab doesn't match the player, and
     * right-aligned help that changes while an adjuster is open.
     */
    private void renderFooter(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal) {
        Tab tab = tab();
        int y = frameY + frameH - FOOTER + 6;
        String help = adjusting != null ? I18n.get("trnightmare.cosmetic.adjust.help")
                : "Drag to turn, scroll to zoom";
        // The hint gets whatever width the help text leaves.
        boolean mismatch = mismatch(tab);
        int room = frameW - 36 - font.width(help);
        if (mismatch) {
            graphics.fill(frameX + 12, y + 2, frameX + 15, y + 5, WARNING);
        }
        graphics.drawString(font, kit.truncateToWidth(hint(tab), room),
                frameX + (mismatch ? 19 : 12), y, mismatch ? WARNING : TEXT_MUTED, false);
        kit.drawRightAlignedString(graphics, help, frameX + frameW - 12, y, TEXT_DIM);
    }

    /**
     * Tests, in order, the section rows, the option hits, the view controls, and finally the stage
     * to start a drag. Only the left button is handled here.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        lastInteract = Util.getMillis();
        // Other buttons go straight to the default screen handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // Row geometry matches renderSections, without the slide offset.
        int top = bodyY + 22;
        int total = tabs.size();
        for (int i = listScroll; i < Math.min(total, listScroll + visibleRows()); i++) {
            int y = top + (i - listScroll) * ROW_H;
            if (inside(mouseX, mouseY, listX + 6, y, LIST_W - 12, ROW_H - 2)) {
                select(i);
                return true;
            }
        }

        // Option hits count only inside the scroll viewport. The layout is rebuilt with the
        // current scroll and slide, so it matches what was drawn.
        if (inside(mouseX, mouseY, optLeft() - 2, optTop() - 2, optWidth() + 4, optHeight() + 2)) {
            Tab tab = tab();
            for (Hit hit : layoutTab(tab)) {
                if (!inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) {
                    continue;
                }
                switch (hit.kind()) {
                    case CHIP -> choose(hit, CosmeticOptions.ALL.get(hit.option()), hit.choice());
                    case S_SLIDER -> {
                        sliding = hit;
                        slide(mouseX);
                    }
                    case S_DEFAULT -> {
                        if (value(hit.option()) != 0) {
                            setOption(hit.option(), 0, true);
                            react(hit);
                        }
                    }
                    case F_TOGGLE -> toggleScaleFace(hit);
                    case F_STEP -> stepScaleFace(hit);
                    case F_RESET -> resetScaleFace(hit);
                    case F_AUTO -> autoFitScaleFace(hit);
                    case TOGGLE -> choose(hit, CosmeticOptions.ALL.get(hit.option()), value(hit.option()) == 1 ? 0 : 1);
                    case ALL -> {
                        if (tab.section() != null) {
                            all(hit, tab.section(), hit.choice() == 1);
                        }
                    }
                    case R_SHOW -> toggleRace(hit);
                    case R_OUTLINE -> toggleOutline(hit);
                    case A_TOGGLE -> toggleAdjust(hit);
                    case A_STEP -> stepAdjust(hit);
                    case A_RESET -> resetAdjust(hit);
                    case R_CHIP -> chooseRace(hit);
                    case C_SWATCH -> {
                        expandedColor = expandedColor == hit.choice() ? Integer.MIN_VALUE : hit.choice();
                        pops.put(hit.key(), Util.getMillis());
                        click();
                    }
                    case C_CELL, C_SKIN -> pickColor(hit, CosmeticColor.of(hit.choice()));
                    case C_DEFAULT -> pickColor(hit, 0xFFFFFFFF);
                    case C_NONE -> pickColor(hit, hit.choice());
                    // Display-only hits such as labels and the adjuster box are passed over, so a
                    // click inside the box still reaches the step buttons laid out after it.
                    default -> {
                        continue;
                    }
                }
                return true;
            }
        }

        // Tested with rise 0, which matches the drawn buttons once the open animation is done.
        for (Hit hit : controls(0)) {
            if (inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) {
                switch (hit.choice()) {
                    case 0 -> {
                        spin = false;
                        yaw = nearest(yaw, FRONT_YAW);
                    }
                    case 1 -> {
                        spin = false;
                        yaw = nearest(yaw, BACK_YAW);
                    }
                    // Toggles between zoom 1 and MAX_ZOOM, whatever the current wheel zoom is.
                    case 2 -> zoom = zoom > 1.5F ? 1F : MAX_ZOOM;
                    case 3 -> spin = !spin;
                    default -> pose = (pose + 1) % POSES.length;
                }
                pops.put(hit.key(), Util.getMillis());
                click();
                return true;
            }
        }

        // The drag area leaves out the control strip.
        if (inside(mouseX, mouseY, stageX, bodyY, stageW, viewHeight())) {
            dragging = true;
            spin = false;
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Takes one last slider sample, then sends everything pending at once instead of waiting for
     * the pause.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (sliding != null) {
            slide(mouseX);
            sliding = null;
            flushOptions(true);
        }
        dragging = false;
        lastInteract = Util.getMillis();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * A held slider takes every drag; otherwise a stage drag turns the model 1.6 degrees per
     * pixel.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (sliding != null) {
            slide(mouseX);
            return true;
        }
        if (dragging) {
            // shownYaw is set too, so the model follows the cursor without easing lag.
            yaw += (float) deltaX * 1.6F;
            shownYaw = yaw;
            lastInteract = Util.getMillis();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Each area scrolls its own way; the list, options and stage are checked in that order.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        lastInteract = Util.getMillis();
        if (inside(mouseX, mouseY, listX, bodyY, LIST_W, bodyH)) {
            // One row per notch by sign only; renderSections clamps the result.
            listScroll -= (int) Math.signum(scrollY);
            return true;
        }
        if (inside(mouseX, mouseY, optX, bodyY, optW, bodyH)) {
            // 18 px per notch, clamped straight away to the content.
            optScrollTarget = Mth.clamp(optScrollTarget - (float) scrollY * 18F, 0F, maxScroll());
            return true;
        }
        if (inside(mouseX, mouseY, stageX, bodyY, stageW, bodyH)) {
            // 0.15 per notch, between MIN_ZOOM and MAX_ZOOM.
            zoom = Mth.clamp(zoom + (float) scrollY * 0.15F, MIN_ZOOM, MAX_ZOOM);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The open-menu key also closes the screen. Up and down cycle the sections, and left and right
     * turn the model 45 degrees.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        lastInteract = Util.getMillis();
        // Checked first, so it wins over any other binding on the same key.
        if (CosmeticKeybinds.OPEN_MENU.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        int total = tabs.size();
        return switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> {
                // floorMod wraps: from section 0, up goes to the last tab.
                select(Math.floorMod(section - 1, total));
                yield true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                select(Math.floorMod(section + 1, total));
                yield true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                spin = false;
                yaw -= 45F;
                yield true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                spin = false;
                yaw += 45F;
                yield true;
            }
            default -> super.keyPressed(keyCode, scanCode, modifiers);
        };
    }

    /**
     * Does nothing when the same tab is picked again, so its state is kept.
     */
    private void select(int index) {
        if (index == section) {
            return;
        }
        section = index;
        // Keeps the row visible: with 14 visible rows, index 20 allows a scroll from 7 to 20.
        listScroll = Mth.clamp(listScroll, index - visibleRows() + 1, index);
        focus();
        click();
    }

    /**
     * Remembers the title for the next open, restarts the swap animation, resets scroll and view
     * to the tab's defaults, and closes the color chart and any open adjuster.
     */
    private void focus() {
        lastSection = tab().title();
        sectionAt = Util.getMillis();
        optScroll = 0F;
        optScrollTarget = 0F;
        yaw = facingFor(tab());
        spin = false;
        pose = tab().pose();
        zoom = tab().back() ? 0.75F : 1F;
        expandedColor = Integer.MIN_VALUE;
        // For the face adjuster, sendAdjust finds no entry in adjusts and returns; its edits go
        // out through flushOptions instead.
        if (adjusting != null) {
            sendAdjust(adjusting);
            adjusting = null;
        }
    }

    /**
     * Plain options write values and send at once without going through setOption, so they get no
     * pending-edit tracking. Race options store the value locally and send it.
     */
    private void pickColor(Hit hit, int value) {
        if (hit.group() < 0) {
            CosmeticOptions.Option option = CosmeticOptions.ALL.get(hit.option());
            if (value(option.id()) == value) {
                return;
            }
            // Ids past the values array are still sent, only not stored.
            if (option.id() < values.length) {
                values[option.id()] = value;
            }
            react(hit);
            NightmareNetwork.sendToServer(new CosmeticActionPacket(1, option.id(), value));
            return;
        }
        CosmeticDef def = defOf(hit);
        if (def == null) {
            return;
        }
        int[] values = raceValues(def);
        // A negative value is stored locally as the option's default index, but the raw value is
        // sent. Default passes 0xFFFFFFFF, which is -1 as an int.
        int local = value < 0 ? def.options().get(hit.option()).defaultIndex() : value;
        if (values[hit.option()] == local) {
            return;
        }
        values[hit.option()] = local;
        react(hit);
        // The action code is the def option index.
        NightmareNetwork.sendToServer(new RaceCosmeticActionPacket(def.id().toString(), hit.option(), value));
    }

    /**
     * Flips the shown flag locally and sends it with action -1.
     */
    private void toggleRace(Hit hit) {
        CosmeticDef def = defOf(hit);
        if (def == null) {
            return;
        }
        boolean on = !raceOn(def);
        raceOn.put(def.id().toString(), on);
        react(hit);
        NightmareNetwork.sendToServer(new RaceCosmeticActionPacket(def.id().toString(), -1, on ? 1 : 0));
    }

    /**
     * Flips the outline flag and sends it with action -2; toggleRace sends the shown flag the same
     * way.
     */
    private void toggleOutline(Hit hit) {
        CosmeticDef def = defOf(hit);
        if (def == null) {
            return;
        }
        boolean on = !raceOutline(def);
        raceOutline.put(def.id().toString(), on);
        react(hit);
        NightmareNetwork.sendToServer(new RaceCosmeticActionPacket(def.id().toString(), -2, on ? 1 : 0));
    }

    /**
     * A lock reason from DragonFormTypes is shown as a toast and nothing changes. Picking the
     * current choice again does nothing.
     */
    private void chooseRace(Hit hit) {
        CosmeticDef def = defOf(hit);
        if (def == null) {
            return;
        }
        String lock = raceLock(def, hit);
        if (lock != null) {
            notify(Component.literal(lock));
            return;
        }
        int[] values = raceValues(def);
        if (values[hit.option()] == hit.choice()) {
            return;
        }
        values[hit.option()] = hit.choice();
        react(hit);
        NightmareNetwork.sendToServer(new RaceCosmeticActionPacket(def.id().toString(), hit.option(), hit.choice()));
    }

    @Nullable
    private String raceLock(CosmeticDef def, Hit hit) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : DragonFormTypes.lockReason(player, def, hit.option(), hit.choice());
    }

    /**
     * Locked choices only explain themselves. Picking the current value does nothing; any other
     * pick is stored, animated and sent at once.
     */
    private void choose(Hit hit, CosmeticOptions.Option option, int choice) {
        if (locked(option, choice)) {
            notify(lockReason(option, choice));
            return;
        }
        if (value(option.id()) == choice) {
            return;
        }
        // Before a target changes, pending field edits are sent while the slots still belong to
        // the old target; apply() drops them once the target changes.
        if (option.id() == CosmeticOptions.DRAGON_SCALE_TARGET || option.id() == CosmeticOptions.TAKE_OVER_TARGET) {
            flushOptions(true);
        }
        if (option.id() < values.length) {
            values[option.id()] = choice;
        }
        react(hit);
        NightmareNetwork.sendToServer(new CosmeticActionPacket(1, option.id(), choice));
    }

    /**
     * Sets every toggle of the section locally, then sends one action 2 for the section instead of
     * one per toggle.
     */
    private void all(Hit hit, CosmeticOptions.Section s, boolean on) {
        for (CosmeticOptions.Option o : s.toggles()) {
            if (o.id() < values.length) {
                values[o.id()] = on ? 1 : 0;
            }
        }
        react(hit);
        // on maps to 1 and off to 0, with the section id as the target.
        NightmareNetwork.sendToServer(new CosmeticActionPacket(2, s.id(), on ? 1 : 0));
    }

    /**
     * Feedback for a change that took effect: chip pop, stage flash ring, a particle burst in the
     * tab's colors and a click.
     */
    private void react(Hit hit) {
        long now = Util.getMillis();
        pops.put(hit.key(), now);
        flashAt = now;
        burst(tab().theme());
        click();
    }

    /**
     * Plays the UI click sound when a client is attached.
     */
    private void click() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1F));
        }
    }

    /**
     * Half-open bounds: the right and bottom edges lie outside, so neighboring hits never both
     * match.
     */
    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Four bars with the corners left open.
     */
    private static void ring(GuiGraphics graphics, int cx, int cy, int rx, int ry, int thick, int color) {
        graphics.fill(cx - rx + thick, cy - ry, cx + rx - thick, cy - ry + thick, color);
        graphics.fill(cx - rx + thick, cy + ry - thick, cx + rx - thick, cy + ry, color);
        graphics.fill(cx - rx, cy - ry + thick, cx - rx + thick, cy + ry - thick, color);
        graphics.fill(cx + rx - thick, cy - ry + thick, cx + rx, cy + ry - thick, color);
    }

    /**
     * Moves target by whole turns to the copy nearest from. From 370 toward 200, 170 / 360 rounds
     * to 0 and gives 200; from 560 toward 20, 540 / 360 = 1.5 rounds to 2 and gives 740.
     */
    private static float nearest(float from, float target) {
        return target + Math.round((from - target) / 360F) * 360F;
    }

    /**
     * Cubic ease-out on a clamped input: 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float easeOut(float x) {
        float u = 1F - Mth.clamp(x, 0F, 1F);
        return 1F - u * u * u;
    }

    /**
     * Replaces the alpha byte, clamped to 0..255, and keeps the low 24 bits.
     */
    private static int withAlpha(int rgb, int alpha) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Interpolates each ARGB channel separately with t clamped to 0..1; black to white at 0.5
     * gives 128 in each channel.
     */
    private static int lerpArgb(int a, int b, float t) {
        float k = Mth.clamp(t, 0F, 1F);
        int aa = a >>> 24 & 0xFF;
        int ar = a >> 16 & 0xFF;
        int ag = a >> 8 & 0xFF;
        int ab = a & 0xFF;
        int ba = b >>> 24 & 0xFF;
        int br = b >> 16 & 0xFF;
        int bg = b >> 8 & 0xFF;
        int bb = b & 0xFF;
        return Math.round(aa + (ba - aa) * k) << 24
                | Math.round(ar + (br - ar) * k) << 16
                | Math.round(ag + (bg - ag) * k) << 8
                | Math.round(ab + (bb - ab) * k);
    }

    /**
     * Splits 0xRRGGBB into float channels for blending.
     */
    private static void set(float[] c, int rgb) {
        c[0] = rgb >> 16 & 0xFF;
        c[1] = rgb >> 8 & 0xFF;
        c[2] = rgb & 0xFF;
    }

    /**
     * Moves each channel a fraction k toward the target color.
     */
    private static void blend(float[] c, int rgb, float k) {
        c[0] += ((rgb >> 16 & 0xFF) - c[0]) * k;
        c[1] += ((rgb >> 8 & 0xFF) - c[1]) * k;
        c[2] += ((rgb & 0xFF) - c[2]) * k;
    }

    /**
     * Rounds the channels back into an opaque ARGB int.
     */
    private static int rgb(float[] c) {
        return 0xFF000000 | Math.round(c[0]) << 16 | Math.round(c[1]) << 8 | Math.round(c[2]);
    }

    /**
     * Capitalizes only the first character; an empty string is returned as it is.
     */
    private static String pretty(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
