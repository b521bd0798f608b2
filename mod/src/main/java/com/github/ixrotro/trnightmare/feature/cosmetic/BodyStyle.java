package com.github.ixrotro.trnightmare.feature.cosmetic;

import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Cosmetic body state: the bust style (Default/Feminine), its size and the other bust presets, plus a
 * per-slot armor hide flag, all stored in the entity's persistent data.
 *
 * <p>Every option is a small preset, so the whole state packs into a single integer: {@code pack} owns
 * the layout and the {@code *Of} readers unpack it. <b>Changing a field's width means renumbering every
 * field after it</b> &mdash; otherwise packer and reader disagree silently, yielding the wrong preset
 * rather than failing.
 *
 * <p>{@code armor} is a per-slot <em>hide</em> value (0 = the gear shows, 1 = hidden) for
 * head/chest/legs/feet.
 */
public final class BodyStyle {

    /**
     * feminineOf treats bit 0 as Feminine, so Feminine must stay at index 1 and this list at two
     * entries.
     */
    public static final String[] STYLES = {"Default", "Feminine"};

    /**
     * The packed size field is three bits wide, so this list can hold at most eight entries.
     */
    public static final String[] SIZES = {"XS", "S", "M", "L", "XL", "XXL"};

    /**
     * Each of these lists packs into two bits, so none may grow past four entries.
     */
    public static final String[] LIFTS = {"Low", "Mid", "High"};
    public static final String[] SCALES = {"90%", "100%", "110%", "120%"};
    public static final String[] CLEAVAGES = {"None", "Slight", "Wide"};
    public static final String[] JIGGLES = {"Off", "Soft", "Normal", "Bouncy"};
    public static final String[] SHAPES = {"Sloped", "Pointed"};

    /** Whether the gear's own model shows (Shown) or is hidden (Hidden). */
    public static final String[] ARMOR = {"Shown", "Hidden"};

    /** The four armor slots, paired by index with the packed bit each one's hide flag rides in. */
    public static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** {@link #ARMOR_SLOTS}' hide flags, one data key per slot. */
    private static final String[] ARMOR_KEYS = {
            "trnightmare_body_hide_head", "trnightmare_body_hide_chest",
            "trnightmare_body_hide_legs", "trnightmare_body_hide_feet"
    };

    /** Shift of {@link #pack}'s hide bits: they sit above the field bits ({@code style} 1 b0,
     *  {@code size} 3 b1-3, {@code lift} 2 b4-5, {@code scale} 2 b6-7, {@code cleavage} 2 b8-9,
     *  {@code jiggle} 2 b10-11, {@code shape} 2 b12-13). Every {@code *Of} field reader masks to its own
     *  width, so the hide bits never bleed into them. */
    private static final int ARMOR_SHIFT = 14;

    /**
     * These strings are the saved keys; renaming one makes existing entities fall back to that
     * field's default.
     */
    private static final String STYLE_KEY = "trnightmare_body_style";
    private static final String SIZE_KEY = "trnightmare_body_bust";
    private static final String LIFT_KEY = "trnightmare_body_lift";
    private static final String SCALE_KEY = "trnightmare_body_scale";
    private static final String CLEAVAGE_KEY = "trnightmare_body_cleavage";
    private static final String JIGGLE_KEY = "trnightmare_body_jiggle";
    private static final String SHAPE_KEY = "trnightmare_body_shape";

    private BodyStyle() {}

    private static CompoundTag data(LivingEntity entity) {
        return entity.getData(NightmareAttachments.PERSISTENT_DATA);
    }

    private static int get(LivingEntity entity, String key, int fallback, int options) {
        CompoundTag data = data(entity);
        // A missing key yields the fallback unchanged; a stored value is wrapped into range, so
        // with six sizes a stored 7 reads as 1 and -1 as 5.
        return data.contains(key) ? Math.floorMod(data.getInt(key), options) : fallback;
    }

    private static void set(LivingEntity entity, String key, int value, int options) {
        CompoundTag data = data(entity);
        // Wrapping lets callers step past either end to cycle: setSize(e, 6) stores 0 and
        // setSize(e, -1) stores 5.
        data.putInt(key, Math.floorMod(value, options));
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    public static int style(LivingEntity entity) {
        return get(entity, STYLE_KEY, 0, STYLES.length);
    }

    public static void setStyle(LivingEntity entity, int value) {
        set(entity, STYLE_KEY, value, STYLES.length);
    }

    public static int size(LivingEntity entity) {
        // Fallback 2 is "M".
        return get(entity, SIZE_KEY, 2, SIZES.length);
    }

    public static void setSize(LivingEntity entity, int value) {
        set(entity, SIZE_KEY, value, SIZES.length);
    }

    public static int lift(LivingEntity entity) {
        // Fallback 1 is "Mid".
        return get(entity, LIFT_KEY, 1, LIFTS.length);
    }

    public static void setLift(LivingEntity entity, int value) {
        set(entity, LIFT_KEY, value, LIFTS.length);
    }

    public static int scale(LivingEntity entity) {
        // Fallback 1 is "100%".
        return get(entity, SCALE_KEY, 1, SCALES.length);
    }

    public static void setScale(LivingEntity entity, int value) {
        set(entity, SCALE_KEY, value, SCALES.length);
    }

    public static int cleavage(LivingEntity entity) {
        // Fallback 1 is "Slight".
        return get(entity, CLEAVAGE_KEY, 1, CLEAVAGES.length);
    }

    public static void setCleavage(LivingEntity entity, int value) {
        set(entity, CLEAVAGE_KEY, value, CLEAVAGES.length);
    }

    public static int jiggle(LivingEntity entity) {
        // Fallback 2 is "Normal".
        return get(entity, JIGGLE_KEY, 2, JIGGLES.length);
    }

    public static void setJiggle(LivingEntity entity, int value) {
        set(entity, JIGGLE_KEY, value, JIGGLES.length);
    }

    public static int shape(LivingEntity entity) {
        return get(entity, SHAPE_KEY, 0, SHAPES.length);
    }

    public static void setShape(LivingEntity entity, int value) {
        set(entity, SHAPE_KEY, value, SHAPES.length);
    }

    /** Whether {@code piece}'s (head/chest/legs/feet) gear model is hidden. */
    public static int armor(LivingEntity entity, int piece) {
        // piece must be 0 to 3 in ARMOR_SLOTS order; any other index throws
        // ArrayIndexOutOfBoundsException.
        return get(entity, ARMOR_KEYS[piece], 0, ARMOR.length);
    }

    public static void setArmor(LivingEntity entity, int piece, int value) {
        set(entity, ARMOR_KEYS[piece], value, ARMOR.length);
    }

    /**
     * Packs every cosmetic field, including the {@link #ARMOR_SHIFT} hide bits, into a single integer.
     */
    public static int pack(LivingEntity entity) {
        // One bit per armor slot, in ARMOR_SLOTS order.
        int hidden = 0;
        for (int i = 0; i < ARMOR_KEYS.length; i++) {
            hidden |= armor(entity, i) << i;
        }
        // With every default and nothing hidden this gives 2<<1 | 1<<4 | 1<<6 | 1<<8 | 2<<10 =
        // 2388; hiding the head adds 1<<14 = 16384.
        return style(entity)
                | size(entity) << 1
                | lift(entity) << 4
                | scale(entity) << 6
                | cleavage(entity) << 8
                | jiggle(entity) << 10
                | shape(entity) << 12
                | hidden << ARMOR_SHIFT;
    }

    /** Whether {@code packed} hides {@code slot}'s gear model; slots outside {@link #ARMOR_SLOTS} never do. */
    public static boolean hidesArmorOf(int packed, EquipmentSlot slot) {
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            if (ARMOR_SLOTS[i] == slot) {
                // Slot i's flag sits at bit 14 + i, so FEET reads bit 17.
                return ((packed >> (ARMOR_SHIFT + i)) & 1) != 0;
            }
        }
        // Non-armor slots such as MAINHAND end up here.
        return false;
    }

    /** Reads the style bit off a {@link #pack}ed value. */
    public static boolean feminineOf(int packed) {
        return (packed & 1) != 0;
    }

    /**
     * Three bits can read 6 or 7, and both come out as 5 (XXL).
     */
    public static int sizeOf(int packed) {
        // Clamped so an out-of-range value can't index past the arrays.
        return Math.min(SIZES.length - 1, (packed >> 1) & 7);
    }

    public static int liftOf(int packed) {
        // A two-bit 3 has no lift preset and reads as 2 (High).
        return Math.min(LIFTS.length - 1, (packed >> 4) & 3);
    }

    public static int scaleOf(int packed) {
        // No clamp is needed because four scales fill every two-bit value.
        return (packed >> 6) & 3;
    }

    public static int cleavageOf(int packed) {
        // A two-bit 3 reads as 2 (Wide).
        return Math.min(CLEAVAGES.length - 1, (packed >> 8) & 3);
    }

    public static int jiggleOf(int packed) {
        // No clamp is needed because four jiggle presets fill every two-bit value.
        return (packed >> 10) & 3;
    }

    public static int shapeOf(int packed) {
        // Values 2 and 3 both read as 1 (Pointed).
        return Math.min(SHAPES.length - 1, (packed >> 12) & 3);
    }
}
