/*
 * Stores an entity's take-over body edits and turns them into a flat look array for drawing. All
 * edits live in one compound tag inside the entity's persistent data attachment: one entry per
 * edit scope (all, each tier, each focused soul), plus a face-offset array. get and set read and
 * write the entry of the current edit target, and every write ends in save so the attachment is
 * re-set. resolve builds the automatic look from the soul's family and traits, then applies the
 * all, tier and exact-soul entries in that order, then copies in the face. look and typeOf pick
 * the active form first, then the focused soul.
 */
package com.github.ixrotro.trnightmare.feature.cosmetic;

import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverForms;
import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverSoul;
import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverSouls;
import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverTier;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Take-over look: automatic from the soul, plus per-soul, per-tier, or all-soul body edits. */
public final class TakeOverCosmetics {
    /**
     * Static members only; never instantiated.
     */
    private TakeOverCosmetics() {
    }

    /**
     * Name of the compound inside the persistent data attachment that holds every look edit; the
     * edit target, the face array and the souls tag sit under it.
     */
    private static final String KEY = "trnightmare_take_over_look";
    private static final String TARGET_KEY = "edit";
    private static final String FACE_KEY = "face";
    private static final String SOULS_KEY = "souls";
    /** Edit scope: all soul-eating, or one tier. */
    private static final String[] TARGET_KEYS = {"all", "animal", "beast", "satan"};
    /**
     * Labels indexed by edit target. Indices 0 to 3 share their index with TARGET_KEYS; index 4
     * (TARGET_SOUL) has no key there and is stored under the souls tag instead.
     */
    public static final String[] TARGET_CHOICES = {"All", "Animal Soul", "Beast Soul", "Satan Soul", "Active Soul"};
    public static final int TARGET_ALL = 0;
    public static final int TARGET_SOUL = 4;
    public static final int TARGETS = TARGET_CHOICES.length;

    // Body overrides, independently in each scope: 0 is automatic.
    public static final int SHOW = 0;
    public static final int EARS = 1;
    public static final int HORNS = 2;
    public static final int TAIL = 3;
    public static final int WINGS = 4;
    public static final int CLAWS = 5;
    public static final int EYES = 6;
    public static final int SKIN = 7;
    public static final int COVER = 8;
    public static final int OPACITY = 9;
    public static final int PRIMARY = 10;
    public static final int SECONDARY = 11;
    public static final int ACCENT = 12;
    public static final int EYE = 13;
    /**
     * Field indices double as indices into FIELD_KEYS, so the two must stay the same length and
     * order.
     */
    public static final int FIELDS = 14;
    private static final String[] FIELD_KEYS = {
            "show", "ears", "horns", "tail", "wings", "claws", "eyes", "skin",
            "cover", "opacity", "primary", "secondary", "accent", "eye"
    };
    /**
     * Choice index zero means automatic; set removes such values instead of storing a zero.
     */
    public static final int DEFAULT = 0;

    /**
     * In each part list, index zero is "Default" and index n becomes look value n minus one in
     * apply. For example, "Cat" is index 2 and becomes EARS_CAT, which is 1.
     */
    public static final String[] SHOW_CHOICES = {"Default", "Shown", "Hidden"};
    public static final String[] EAR_CHOICES = {"Default", "None", "Cat", "Wolf", "Fox", "Rabbit", "Bat"};
    public static final String[] HORN_CHOICES = {"Default", "None", "Goat", "Ram", "Demon"};
    public static final String[] TAIL_CHOICES = {"Default", "None", "Feline", "Brush", "Scaled", "Spade"};
    public static final String[] WING_CHOICES = {"Default", "None", "Membrane", "Feather", "Insect", "Demon"};
    /**
     * "On" is index 1 and maps to claws 1, while "Off" is index 2 and maps to 0.
     */
    public static final String[] CLAW_CHOICES = {"Default", "On", "Off"};
    public static final String[] EYE_CHOICES = {"Default", "Off", "Glow", "Many"};
    public static final String[] SKIN_CHOICES = {"Default", "None", "Fur", "Scale", "Chitin"};
    public static final String[] COVER_CHOICES = {"Default", "Arms", "Limbs", "Full"};
    /** "Default", then 10% to 100% in 5% steps. */
    public static final String[] OPACITY_CHOICES = opacityChoices();

    /**
     * Twenty entries: index 1 is "10%" and index 19 is 10 + 18 * 5, giving "100%". OPACITY_MIN and
     * OPACITY_STEP must match this formula.
     */
    private static String[] opacityChoices() {
        String[] choices = new String[20];
        choices[0] = "Default";
        for (int index = 1; index < choices.length; index++) {
            choices[index] = 10 + (index - 1) * 5 + "%";
        }
        return choices;
    }

    /** Names of the preset colours, matched by index to SWATCHES. */
    public static final String[] COLOR_NAMES = {"Ivory", "Sand", "Amber", "Rust", "Umber", "Ash", "Slate", "Ink", "Crimson", "Violet", "Azure", "Jade"};
    /**
     * Packed RGB values, twelve of them, the same count as COLOR_NAMES; a colour value that is not
     * custom picks one of these by index modulo the length.
     */
    public static final int[] SWATCHES = {0xF2EADC, 0xD8B888, 0xE89A2A, 0xA8462A, 0x5A3A26, 0x9A968E, 0x4A5060, 0x15121A, 0xB0202E, 0x6A2CC0, 0x2F6BFF, 0x2E8A5A};

    /** The face's nine offset axes. */
    public static final int FACE_AXES = 9;
    /** Ids of the face axes, in axis order. */
    public static final String[] FACE_IDS = {"eye_y", "eye_h", "mouth_y", "mouth_w", "right_x", "right_y", "left_x", "left_y", "brow"};
    public static final int FACE_EYE_Y = 0;
    public static final int FACE_EYE_H = 1;
    public static final int FACE_MOUTH_Y = 2;
    public static final int FACE_MOUTH_W = 3;
    public static final int FACE_RIGHT_X = 4;
    public static final int FACE_RIGHT_Y = 5;
    public static final int FACE_LEFT_X = 6;
    public static final int FACE_LEFT_Y = 7;
    public static final int FACE_BROW = 8;
    /** Per-axis bounds and neutral values. */
    private static final int[] FACE_MIN = {-2, 1, -1, 1, -2, -2, -2, -2, 0};
    private static final int[] FACE_MAX = {2, 3, 2, 3, 2, 2, 2, 2, 1};
    private static final int[] FACE_NEUTRAL = {0, 2, 0, 1, 0, 0, 0, 0, 1};

    private static final int OPACITY_MIN = 10;
    private static final int OPACITY_STEP = 5;

    /**
     * Resolved part ids as stored in the look array, that is, a choice index minus one.
     */
    public static final int EARS_NONE = 0;
    public static final int EARS_CAT = 1;
    public static final int EARS_WOLF = 2;
    public static final int EARS_FOX = 3;
    public static final int EARS_RABBIT = 4;
    public static final int EARS_BAT = 5;
    public static final int HORNS_NONE = 0;
    public static final int HORNS_GOAT = 1;
    public static final int HORNS_RAM = 2;
    public static final int HORNS_DEMON = 3;
    public static final int TAIL_NONE = 0;
    public static final int TAIL_FELINE = 1;
    public static final int TAIL_BRUSH = 2;
    public static final int TAIL_SCALED = 3;
    public static final int TAIL_SPADE = 4;
    public static final int WINGS_NONE = 0;
    public static final int WINGS_MEMBRANE = 1;
    public static final int WINGS_FEATHER = 2;
    public static final int WINGS_INSECT = 3;
    public static final int WINGS_DEMON = 4;
    public static final int EYES_OFF = 0;
    public static final int EYES_GLOW = 1;
    public static final int EYES_MANY = 2;
    public static final int SKIN_NONE = 0;
    public static final int SKIN_FUR = 1;
    public static final int SKIN_SCALE = 2;
    public static final int SKIN_CHITIN = 3;
    public static final int COVER_ARMS = 0;
    public static final int COVER_LIMBS = 1;
    public static final int COVER_FULL = 2;

    /** Indices into a resolved look array. */
    public static final int L_FLAGS = 0;
    public static final int L_TIER = 1;
    public static final int L_FAMILY = 2;
    public static final int L_EARS = 3;
    public static final int L_HORNS = 4;
    public static final int L_TAIL = 5;
    public static final int L_WINGS = 6;
    public static final int L_CLAWS = 7;
    public static final int L_EYES = 8;
    public static final int L_SKIN = 9;
    public static final int L_COVER = 10;
    public static final int L_ALPHA = 11;
    public static final int L_PRIMARY = 12;
    public static final int L_SECONDARY = 13;
    public static final int L_ACCENT = 14;
    public static final int L_EYE = 15;
    public static final int L_SOUL = 16;
    public static final int L_TRAITS = 19;
    /** Nine face offsets in FACE_IDS order. */
    public static final int L_FACE = 20;
    public static final int LOOK_SIZE = L_FACE + FACE_AXES;
    /**
     * Bit flags combined in look[L_FLAGS].
     */
    public static final int FLAG_ACTIVE = 1;
    public static final int FLAG_LOOK = 2;
    public static final int FLAG_CURATED = 4;
    /** Set when the look is chosen to be hidden. */
    public static final int FLAG_HIDDEN = 8;
    /**
     * Marks a colour left to automatic choice; swatch returns it for any negative value.
     */
    public static final int AUTO_COLOR = -1;
    /** Alpha used when no opacity is chosen. */
    private static final int DEFAULT_ALPHA = 240;

    /**
     * Colour fields are stored through CosmeticColor rather than as a wrapped choice index.
     */
    public static boolean colorField(int field) {
        return field == PRIMARY || field == SECONDARY || field == ACCENT || field == EYE;
    }

    /**
     * Number of choices used as the modulus when reading and writing. Any field without its own
     * list, the colour fields included, gets the swatch count of 12.
     */
    public static int choices(int field) {
        return switch (field) {
            case SHOW -> SHOW_CHOICES.length;
            case EARS -> EAR_CHOICES.length;
            case HORNS -> HORN_CHOICES.length;
            case TAIL -> TAIL_CHOICES.length;
            case WINGS -> WING_CHOICES.length;
            case CLAWS -> CLAW_CHOICES.length;
            case EYES -> EYE_CHOICES.length;
            case SKIN -> SKIN_CHOICES.length;
            case COVER -> COVER_CHOICES.length;
            case OPACITY -> OPACITY_CHOICES.length;
            default -> SWATCHES.length;
        };
    }

    public static boolean available(LivingEntity entity) {
        return TakeOverTier.knowsAny(entity);
    }

    /**
     * Returns the look compound from the attachment; callers change it and pass it to save, as the
     * set methods do.
     */
    private static CompoundTag root(LivingEntity entity) {
        return entity.getData(NightmareAttachments.PERSISTENT_DATA).getCompound(KEY);
    }

    /**
     * Puts the compound back under KEY and re-sets the attachment, so a change is written through
     * setData even when the tag was newly made.
     */
    private static void save(LivingEntity entity, CompoundTag root) {
        CompoundTag all = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        all.put(KEY, root);
        entity.setData(NightmareAttachments.PERSISTENT_DATA, all);
    }

    /** The edit targets this player may use, as a bit per target minus one. */
    public static int knownMask(LivingEntity entity) {
        // Tier ordinal i sets bit i, and edit target t tests bit t minus one. For example, knowing
        // ordinals 0 and 2 while a soul is focused gives 1 | 4 | 8, which is 13.
        int mask = 0;
        for (TakeOverTier tier : TakeOverTier.values()) {
            if (tier.known(entity)) {
                mask |= 1 << tier.ordinal();
            }
        }
        // The soul target is offered while a tier is known and a soul is focused.
        if (mask != 0 && TakeOverSouls.focus(entity) != null) {
            mask |= 1 << (TARGET_SOUL - 1);
        }
        return mask;
    }

    /** A tier target is offered only while the player knows that tier. */
    public static boolean targetAllowed(int known, int target) {
        // Target 0 is always allowed, and out-of-range targets never are. With known 13, target 2
        // tests (13 >> 1) & 1, which is 0, so it is refused; target 4 tests (13 >> 3) & 1, which
        // is 1, so it is allowed.
        return target == TARGET_ALL
                || (target > TARGET_ALL && target < TARGETS && (known >> (target - 1) & 1) != 0);
    }

    /**
     * A missing tag reads as 0, which is all. A stored target that is no longer allowed, such as
     * the soul target after focus is lost, also falls back to all without rewriting the save.
     */
    public static int target(LivingEntity entity) {
        int stored = root(entity).getInt(TARGET_KEY);
        return targetAllowed(knownMask(entity), stored) ? stored : TARGET_ALL;
    }

    public static void setTarget(LivingEntity entity, int target) {
        // Disallowed targets are dropped silently, so the stored target is left unchanged.
        if (!targetAllowed(knownMask(entity), target)) {
            return;
        }
        CompoundTag root = root(entity);
        root.putInt(TARGET_KEY, target);
        save(entity, root);
    }

    /** The entity's focused soul in storage form, or null without one. */
    @Nullable
    private static String soulKey(LivingEntity entity) {
        TakeOverSouls.Focus focus = TakeOverSouls.focus(entity);
        return focus == null ? null : soulKey(focus.tier(), focus.soul().type());
    }

    /** Tier id, a bar, then the soul type. */
    private static String soulKey(TakeOverTier tier, String type) {
        // The same format is built here for set and for resolve, so edits made under the soul
        // target are found again when that tier and soul type are resolved.
        return tier.id() + "|" + type;
    }

    private static CompoundTag entry(CompoundTag root, LivingEntity entity, int target) {
        // Without a focused soul, a new detached tag is returned, so edits to it are never
        // attached to the root.
        if (target == TARGET_SOUL) {
            String key = soulKey(entity);
            return key == null ? new CompoundTag() : root.getCompound(SOULS_KEY).getCompound(key);
        }
        // Tier targets are clamped into 0 to 3 before indexing; callers pass the soul target
        // through the branch above.
        return root.getCompound(TARGET_KEYS[Math.max(0, Math.min(TARGET_KEYS.length - 1, target))]);
    }

    private static int read(CompoundTag entry, int field) {
        String key = FIELD_KEYS[field];
        if (colorField(field)) {
            // Colour values are read through CosmeticColor, with AUTO_COLOR as the fallback and
            // the swatch count as the preset range.
            return CosmeticColor.read(entry, key, AUTO_COLOR, SWATCHES.length);
        }
        // A stored choice is wrapped into range. For HORNS, with 5 choices, a stored 9 reads as 4
        // and a stored -1 also reads as 4; a missing key reads as DEFAULT.
        return entry.contains(key) ? Math.floorMod(entry.getInt(key), choices(field)) : DEFAULT;
    }

    public static int get(LivingEntity entity, int field) {
        return read(entry(root(entity), entity, target(entity)), field);
    }

    /**
     * Fields outside 0 to 13 are ignored, since FIELD_KEYS is indexed by field.
     */
    public static void set(LivingEntity entity, int field, int value) {
        if (field < 0 || field >= FIELDS) {
            return;
        }
        int target = target(entity);
        CompoundTag root = root(entity);
        CompoundTag entry = entry(root, entity, target);
        String key = FIELD_KEYS[field];
        if (colorField(field)) {
            CosmeticColor.write(entry, key, value, SWATCHES.length);
        } else if (Math.floorMod(value, choices(field)) == DEFAULT) {
            entry.remove(key);
        } else {
            entry.putInt(key, Math.floorMod(value, choices(field)));
        }
        // The entry is re-attached after editing because entry may have returned a tag that is not
        // yet under root.
        if (target == TARGET_SOUL) {
            String soul = soulKey(entity);
            if (soul == null) {
                // With the soul target but no focus, nothing is saved.
                return;
            }
            // An emptied soul entry is dropped from the souls tag.
            CompoundTag souls = root.getCompound(SOULS_KEY);
            if (entry.isEmpty()) {
                souls.remove(soul);
            } else {
                souls.put(soul, entry);
            }
            root.put(SOULS_KEY, souls);
        } else {
            // target() only returns 0 to 4, and 4 is handled above, so this index stays within
            // TARGET_KEYS.
            String name = TARGET_KEYS[target];
            if (entry.isEmpty()) {
                root.remove(name);
            } else {
                root.put(name, entry);
            }
        }
        save(entity, root);
    }

    // ---- The face ------------------------------------------------------

    public static int faceMin(int axis) {
        return FACE_MIN[axis];
    }

    public static int faceMax(int axis) {
        return FACE_MAX[axis];
    }

    public static int faceNeutral(int axis) {
        return FACE_NEUTRAL[axis];
    }

    /**
     * Number of offsets on an axis. For example, mouth_y runs from -1 to 2, giving 4.
     */
    public static int faceSpan(int axis) {
        return FACE_MAX[axis] - FACE_MIN[axis] + 1;
    }

    public static int clampFace(int axis, int value) {
        return Math.max(FACE_MIN[axis], Math.min(FACE_MAX[axis], value));
    }

    /** Labels for each offset of an axis, running from its minimum. */
    public static String[] faceChoices(int axis) {
        String[] choices = new String[faceSpan(axis)];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = String.valueOf(FACE_MIN[axis] + i);
        }
        return choices;
    }

    /** The saved face, clamped; axes missing from the save stay neutral. */
    public static int[] face(LivingEntity entity) {
        int[] saved = root(entity).getIntArray(FACE_KEY);
        int[] face = FACE_NEUTRAL.clone();
        // A saved array shorter than nine leaves the remaining axes neutral, extra elements are
        // ignored, and every read value is clamped into its axis bounds.
        for (int axis = 0; axis < FACE_AXES && axis < saved.length; axis++) {
            face[axis] = clampFace(axis, saved[axis]);
        }
        return face;
    }

    /** The offset as a choice index, zero at the axis minimum. */
    public static int faceOption(LivingEntity entity, int axis) {
        // For example, brow at 1 with minimum 0 gives option 1, and eye_y at 0 with minimum -2
        // gives option 2.
        return face(entity)[axis] - FACE_MIN[axis];
    }

    /** Storing the neutral face removes the key. */
    public static void setFaceOption(LivingEntity entity, int axis, int option) {
        // The axis is checked before any array indexing.
        if (axis < 0 || axis >= FACE_AXES) {
            return;
        }
        int[] face = face(entity);
        // Option is turned back into an offset by adding the minimum, then clamped, so an
        // out-of-range option lands on the nearest bound.
        face[axis] = clampFace(axis, option + FACE_MIN[axis]);
        CompoundTag root = root(entity);
        // The whole nine-value face is written at once, so every axis keeps its current value.
        if (Arrays.equals(face, FACE_NEUTRAL)) {
            root.remove(FACE_KEY);
        } else {
            root.putIntArray(FACE_KEY, face);
        }
        save(entity, root);
    }

    /**
     * Index 0 (Default) and any out-of-range index keep defaultAlpha. Otherwise the percent is
     * scaled to 0 to 255 and capped at 255: index 11 is 60%, giving 153.
     */
    public static int opacityAlpha(int opacity, int defaultAlpha) {
        if (opacity <= 0 || opacity >= OPACITY_CHOICES.length) {
            return defaultAlpha;
        }
        int percent = OPACITY_MIN + (opacity - 1) * OPACITY_STEP;
        return Math.min(255, Math.round(percent * 2.55F));
    }

    /**
     * Negative means automatic. A custom value is unpacked by CosmeticColor; any other value
     * selects a preset modulo 12.
     */
    public static int swatch(int value) {
        if (value < 0) {
            return AUTO_COLOR;
        } else if (CosmeticColor.custom(value)) {
            return CosmeticColor.rgb(value);
        } else {
            return SWATCHES[Math.floorMod(value, SWATCHES.length)];
        }
    }

    // ---- Resolution ----------------------------------------------------

    public static void apply(int[] look, int field, int value) {
        if ((value == DEFAULT && !colorField(field)) || (colorField(field) && value < 0)) {
            return;
        }
        switch (field) {
            case SHOW -> {
                // Hidden (index 2) sets the flag and Shown (index 1) clears it, so a later layer
                // can undo an earlier hide.
                if (value == 2) {
                    look[L_FLAGS] |= FLAG_HIDDEN;
                } else {
                    look[L_FLAGS] &= ~FLAG_HIDDEN;
                }
            }
            case EARS -> look[L_EARS] = value - 1;
            case HORNS -> look[L_HORNS] = value - 1;
            case TAIL -> look[L_TAIL] = value - 1;
            case WINGS -> look[L_WINGS] = value - 1;
            case CLAWS -> look[L_CLAWS] = value == 1 ? 1 : 0;
            case EYES -> look[L_EYES] = value - 1;
            case SKIN -> look[L_SKIN] = value - 1;
            case COVER -> look[L_COVER] = value - 1;
            // The alpha already in the look is the fallback, so an out-of-range opacity leaves the
            // earlier layer's alpha.
            case OPACITY -> look[L_ALPHA] = opacityAlpha(value, look[L_ALPHA]);
            case PRIMARY -> look[L_PRIMARY] = swatch(value);
            case SECONDARY -> look[L_SECONDARY] = swatch(value);
            case ACCENT -> look[L_ACCENT] = swatch(value);
            case EYE -> look[L_EYE] = swatch(value);
            default -> { }
        }
    }

    /**
     * Builds a fresh look from the tier and soul alone, with no saved edits. Primary, secondary
     * and accent start automatic, alpha starts at 240, and the face starts neutral. The soul's
     * colours must supply at least three entries.
     */
    public static int[] auto(TakeOverTier tier, TakeOverSoul soul) {
        int[] look = new int[LOOK_SIZE];
        look[L_FLAGS] = FLAG_LOOK | (soul.curated() ? FLAG_CURATED : 0);
        look[L_TIER] = tier.ordinal();
        look[L_FAMILY] = soul.family();
        look[L_TRAITS] = soul.traits();
        look[L_ALPHA] = DEFAULT_ALPHA;
        look[L_PRIMARY] = AUTO_COLOR;
        look[L_SECONDARY] = AUTO_COLOR;
        look[L_ACCENT] = AUTO_COLOR;
        for (int i = 0; i < 3; i++) {
            look[L_SOUL + i] = soul.colors()[i];
        }
        // Ears, horns, tail, wings, claws, eyes, skin, cover.
        int[] parts = switch (soul.family()) {
            case 1 -> new int[] {1, 0, 1, 0, 1, 1, 1, 1};
            case 2 -> new int[] {2, 0, 2, 0, 1, 1, 1, 1};
            case 3 -> new int[] {3, 0, 2, 0, 1, 1, 1, 1};
            case 4 -> new int[] {4, 0, 0, 0, 0, 0, 1, 0};
            case 5 -> new int[] {0, 1, 1, 0, 0, 0, 1, 0};
            case 6 -> new int[] {0, 2, 0, 0, 0, 0, 1, 1};
            case 7 -> new int[] {2, 0, 2, 0, 0, 0, 1, 1};
            case 8 -> new int[] {2, 1, 1, 0, 0, 1, 1, 0};
            case 9 -> new int[] {0, 0, 0, 2, 1, 1, 1, 0};
            case 10 -> new int[] {5, 0, 0, 1, 1, 1, 1, 0};
            case 11 -> new int[] {0, 0, 0, 3, 0, 2, 3, 0};
            case 12 -> new int[] {0, 0, 0, 0, 1, 2, 3, 2};
            case 13 -> new int[] {0, 0, 3, 0, 0, 1, 2, 1};
            case 14 -> new int[] {0, 0, 3, 0, 1, 1, 2, 1};
            case 15 -> new int[] {0, 1, 0, 0, 1, 1, 2, 0};
            case 16 -> new int[] {0, 0, 0, 0, 1, 1, 3, 0};
            case 17 -> new int[] {0, 0, 0, 0, 1, 1, 2, 0};
            case 18 -> new int[] {0, 0, 0, 0, 0, 1, 2, 0};
            case 19 -> new int[] {0, 3, 3, 1, 1, 1, 2, 2};
            case 20 -> new int[] {0, 3, 4, 4, 1, 1, 2, 1};
            default -> new int[] {2, 0, 2, 0, 1, 1, 1, 1};
        };
        look[L_EARS] = parts[0];
        look[L_HORNS] = parts[1];
        look[L_TAIL] = parts[2];
        look[L_WINGS] = parts[3];
        look[L_CLAWS] = parts[4];
        look[L_EYES] = parts[5];
        look[L_SKIN] = parts[6];
        look[L_COVER] = parts[7];
        // Trait bits add wings or a tail where the family has none.
        if ((soul.traits() & 1) != 0 && look[L_WINGS] == WINGS_NONE) {
            look[L_WINGS] = WINGS_MEMBRANE;
        }
        if ((soul.traits() & 2) != 0 && look[L_TAIL] == TAIL_NONE) {
            look[L_TAIL] = TAIL_SCALED;
        }
        // Eye colour by family.
        look[L_EYE] = switch (soul.family()) {
            case 0, 2 -> 0xFFB43A;
            case 1, 3 -> 0xFFD84A;
            case 12, 15 -> 0xFF3A2A;
            case 16 -> 0xE07AF0;
            case 17 -> 0x7FE8FF;
            case 19 -> 0xFFC23A;
            case 20 -> 0xFF4A6A;
            default -> 0xE8F0FF;
        };
        System.arraycopy(FACE_NEUTRAL, 0, look, L_FACE, FACE_AXES);
        return look;
    }

    /** Automatic first, then the all layer, the tier's layer, and the exact soul's layer. */
    public static int[] resolve(LivingEntity entity, TakeOverTier tier, TakeOverSoul soul, boolean active) {
        // All three layers are read whatever the current edit target is, so an edit made under any
        // scope shows wherever it applies.
        int[] look = auto(tier, soul);
        if (active) {
            look[L_FLAGS] |= FLAG_ACTIVE;
        }
        CompoundTag root = root(entity);
        // Later layers win field by field; a field left at default in a layer keeps the value from
        // before it.
        CompoundTag[] layers = {
            root.getCompound(TARGET_KEYS[TARGET_ALL]),
            root.getCompound(TARGET_KEYS[1 + tier.ordinal()]),
            root.getCompound(SOULS_KEY).getCompound(soulKey(tier, soul.type()))
        };
        // Empty layers are skipped without touching the look, which is also how missing entries
        // behave.
        for (CompoundTag layer : layers) {
            if (layer.isEmpty()) {
                continue;
            }
            for (int field = 0; field < FIELDS; field++) {
                apply(look, field, read(layer, field));
            }
        }
        // The face always fills its nine slots.
        System.arraycopy(face(entity), 0, look, L_FACE, FACE_AXES);
        return look;
    }

    /**
     * An active form wins and sets FLAG_ACTIVE; otherwise the focused soul is resolved without it.
     * With neither, an empty array is returned, so callers must check the length before indexing.
     */
    public static int[] look(LivingEntity entity) {
        TakeOverForms.Form form = TakeOverForms.form(entity);
        if (form != null) {
            return resolve(entity, form.tier(), form.soul(), true);
        }
        TakeOverSouls.Focus focus = TakeOverSouls.focus(entity);
        if (focus == null) {
            return new int[0];
        }
        return resolve(entity, focus.tier(), focus.soul(), false);
    }

    /**
     * Same precedence as look, with an empty string when there is neither a form nor a focus.
     */
    public static String typeOf(LivingEntity entity) {
        TakeOverForms.Form form = TakeOverForms.form(entity);
        if (form != null) {
            return form.soul().type();
        }
        TakeOverSouls.Focus focus = TakeOverSouls.focus(entity);
        return focus == null ? "" : focus.soul().type();
    }
}
