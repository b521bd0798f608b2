package com.github.ixrotro.trnightmare.feature.cosmetic;

import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSpell;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerOrigin;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerOrigin;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.magic.DualDragonMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Player-chosen dragon scale looks.
 *
 * <p>Every setting is stored per <b>form</b>: a target that is either a single known <em>element</em>, one of the two
 * <em>dual</em> Dragon Modes ({@code lightning_flame}, {@code iron_shadow}), the <em>Devil Markings</em>,
 * or &quot;All&quot; (the shared entry, used by any target without its own value). A form can only be edited once
 * the entity knows it.
 *
 * <p>Colours are one of {@link #SWATCHES} or a custom {@link CosmeticColor} value; {@code -1} means the default
 * colour. The {@linkplain #pack packed} array holds every field and face axis of every target.
 */
public final class DragonScaleCosmetics {

    /**
     * Root compound inside the persistent-data attachment. Every target entry, the edited target
     * and the shared face array live inside it.
     */
    private static final String KEY = "trnightmare_dragon_scales";
    /** The target picked for editing ({@code 0} = All, {@code N > 0} = element / dual form / Devil Markings); not part of the packed look. */
    private static final String TARGET_KEY = "edit";
    /** The face-feature axes ({@link #FACE_AXES}), stored at the root for the shared default as one int array; {@link #FACE_INHERIT} = no override. */
    private static final String FACE_KEY = "face";
    /**
     * The same face-axis array inside a target entry; kept apart from every
     * {@link #FIELD_KEYS} name.
     */
    private static final String ENTRY_FACE_KEY = "face_axes";
    /** Store key of the shared "All" entry every form falls back to. */
    private static final String SHARED = "all";

    /** The dragon elements in order; a stored target {@code N} is element {@code N - 1}. */
    private static final DragonElement[] ELEMENTS = DragonElement.values();
    /** The two dual-element Dragon Modes, in a fixed order: the first two targets after the elements. */
    private static final String[] DUAL_IDS = { "lightning_flame", "iron_shadow" };
    /**
     * Parallel to DUAL_IDS. targets() copies these labels to LIGHTNING_FLAME and IRON_SHADOW, so
     * both arrays must keep the same order.
     */
    private static final String[] DUAL_NAMES = { "Lightning Flame", "Iron Shadow" };
    /** The Devil Markings look -- the single target after the duals. */
    private static final String DEVIL_ID = "ice_devil";
    private static final String DEVIL_NAME = "Devil Markings";

    /** Target indices. */
    public static final int LIGHTNING_FLAME = ELEMENTS.length + 1;
    /**
     * With E elements the layout is All = 0, elements 1..E, Lightning Flame E + 1, Iron Shadow E +
     * 2, Devil Markings E + 3, and TARGETS = E + 4. knownMask keeps form t in bit t - 1 of an int,
     * and Java masks shift distances to five bits, so more than 32 forms would alias earlier bits.
     */
    public static final int IRON_SHADOW = ELEMENTS.length + 2;
    public static final int DEVIL_MARKINGS = ELEMENTS.length + 1 + DUAL_IDS.length;
    /** Target count: All + one per element + one per dual + Devil Markings. */
    public static final int TARGETS = ELEMENTS.length + 2 + DUAL_IDS.length;

    // Per-target field indices.
    public static final int SHOW = 0, ARMS = 1, HEAD = 2, TORSO = 3, LEGS = 4,
            SIZE = 5, OPACITY = 6, GLOW = 7, FILL = 8, LINE = 9, RIM = 10, HAT = 11;
    /** Number of per-target fields. */
    public static final int FIELDS = 12;

    /** Storage key per field; fields are persisted by name. */
    private static final String[] FIELD_KEYS = { "show", "arms", "face", "torso", "legs",
            "size", "opacity", "glow", "fill", "line", "rim", "hat" };

    /** Per-part show/hide. */    public static final int DEFAULT = 0, SHOW_OFF = 2;
    /** Arm coverage: 0 Default · 1 None · 2 Hands · 3 Forearms · 4 Full. */
    public static final int ARMS_NONE = 1, ARMS_HANDS = 2, ARMS_FOREARMS = 3, ARMS_FULL = 4;
    /** Face option: Light. */
    public static final int FACE_LIGHT = 2;
    /** Glow: 0 Default · On · Off. */
    public static final int GLOW_OFF = 2;
    /** Hat: 0 Default · On · Off. */
    public static final int HAT_OFF = 2;
    public static final String[] HAT_CHOICES = { "Default", "On", "Off" };
    /** Face sentinel (target entries only): inherit this axis from the shared default rather than overriding it. */
    public static final int FACE_INHERIT = -100;
    /** Cell value per {@link #SIZE} choice. */
    private static final int[] CELLS = { 4, 3, 4, 6 };
    /** The opacity scale's floor: stored notch {@code n} (1..) lands at {@code OPACITY_MIN + (n - 1) * OPACITY_STEP} percent. */
    private static final int OPACITY_MIN = 10, OPACITY_STEP = 5;

    public static final String[] SHOW_CHOICES = { "Default", "Shown", "Hidden" };
    public static final String[] ARM_CHOICES = { "Default", "None", "Hands", "Forearms", "Full" };
    public static final String[] FACE_CHOICES = { "Default", "None", "Light", "Full" };
    public static final String[] TORSO_CHOICES = { "Default", "None", "Patches", "Heavy" };
    public static final String[] LEG_CHOICES = { "Default", "None", "Shins" };
    public static final String[] SIZE_CHOICES = { "Default", "Small", "Normal", "Large" };
    public static final String[] GLOW_CHOICES = { "Default", "On", "Off" };
    public static final String[] OPACITY_CHOICES = opacityChoices();
    /** Names of the {@link #SWATCHES}. */
    public static final String[] COLOR_NAMES = {
            "Crimson", "Ember", "Gold", "Steel", "Obsidian", "Pearl",
            "Frost", "Jade", "Azure", "Violet", "Rose", "Ink" };
    /**
     * Index-aligned with COLOR_NAMES. choices() and the CosmeticColor calls use SWATCHES.length as
     * the swatch count, so both arrays must grow together.
     */
    public static final int[] SWATCHES = {
            0xB0202E, 0xC8401E, 0xD8A82A, 0x8A9099, 0x1A1024, 0xF2EEE4,
            0xD8F4FA, 0x2E8A5A, 0x2F6BFF, 0x6A2CC0, 0xF08A96, 0x0A0A10 };
    /**
     * Static fields initialise top to bottom. This must stay below TARGETS, ELEMENTS, DUAL_NAMES
     * and DEVIL_MARKINGS, which are not compile-time constants, or targets() would see nulls and
     * zeros.
     */
    public static final String[] TARGET_CHOICES = targets();
    // face-feature axes
    public static final int FACE_EYE_Y = 0, FACE_EYE_H = 1, FACE_MOUTH_Y = 2, FACE_MOUTH_W = 3,
            FACE_RIGHT_X = 4, FACE_RIGHT_Y = 5, FACE_LEFT_X = 6, FACE_LEFT_Y = 7, FACE_BROW = 8, FACE_AXES = 9;
    /**
     * FACE_IDS, FACE_MIN, FACE_MAX and FACE_NEUTRAL are all indexed by the FACE_* axis constants
     * and must each hold FACE_AXES (9) entries.
     */
    public static final String[] FACE_IDS = { "eye_y", "eye_h", "mouth_y", "mouth_w",
            "right_x", "right_y", "left_x", "left_y", "brow" };
    /** Per-axis value range and neutral value. */
    private static final int[] FACE_MIN = { -2, 1, -1, 1, -2, -2, -2, -2, 0 };
    private static final int[] FACE_MAX = { 2, 3, 2, 3, 2, 2, 2, 2, 1 };
    /**
     * Each neutral value must lie within its axis range, because storedFace and faceOf return it
     * without clamping.
     */
    private static final int[] FACE_NEUTRAL = { 0, 2, 0, 1, 0, 0, 0, 0, 1 };

    /** Packed ints per target: {@link #FIELDS} fields followed by {@link #FACE_AXES} face axes. */
    private static final int STRIDE = 21;
    /** Packed length over all targets. */
    public static final int PACKED = TARGETS * STRIDE;
    /** The baseline every untouched dragon packs to; {@link #pack} returns an empty array when it matches. */
    private static final int[] DEFAULT_PACK = defaultPack();

    private DragonScaleCosmetics() {
    }

    /**
     * Builds 20 labels: "Default" plus notches 1..19, running from 10% to 100% (notch 19 = 10 + 18
     * * 5). opacityAlpha treats the array length as the first invalid notch.
     */
    private static String[] opacityChoices() {
        String[] out = new String[20];
        out[0] = "Default";
        for (int i = 1; i < out.length; i++) out[i] = (OPACITY_MIN + (i - 1) * OPACITY_STEP) + "%";
        return out;
    }

    private static String[] targets() {
        String[] out = new String[TARGETS];
        out[0] = "All";
        for (int i = 0; i < ELEMENTS.length; i++) {
            String id = ELEMENTS[i].id();
            // The label is the element id with its first letter upper-cased. The rest, including
            // any underscores, stays as is.
            out[i + 1] = Character.toUpperCase(id.charAt(0)) + id.substring(1);
        }
        // The duals land at E + 1 and E + 2, matching LIGHTNING_FLAME and IRON_SHADOW.
        System.arraycopy(DUAL_NAMES, 0, out, ELEMENTS.length + 1, DUAL_NAMES.length);
        out[DEVIL_MARKINGS] = DEVIL_NAME;
        return out;
    }

    /**
     * Must equal what pack() builds for an entity with no stored entries. For absent data, read()
     * gives 0 for enums and -1 for colours, and storedFace() gives neutral for All and
     * FACE_INHERIT elsewhere. If either side changes alone, untouched entities stop packing to an
     * empty array.
     */
    private static int[] defaultPack() {
        int[] out = new int[PACKED]; // zeros: Default enums; colour slots and face axes set below
        for (int t = 0; t < TARGETS; t++) {
            out[slot(t, FILL)] = -1;
            out[slot(t, LINE)] = -1;
            out[slot(t, RIM)] = -1;
            // the shared entry holds the neutral face; every other target inherits it
            for (int axis = 0; axis < FACE_AXES; axis++) out[faceSlot(t, axis)] = t == 0 ? FACE_NEUTRAL[axis] : FACE_INHERIT;
        }
        return out;
    }

    /** Whether {@code field} stores a colour (custom RGB or swatch) rather than a Default/preset enum. */
    public static boolean colorField(int field) {
        return field == FILL || field == LINE || field == RIM;
    }

    /** Whether {@code target} is one of the two dual Dragon Modes. */
    public static boolean dualTarget(int target) {
        return target == LIGHTNING_FLAME || target == IRON_SHADOW;
    }

    /** Number of choices for {@code field}. */
    public static int choices(int field) {
        return switch (field) {
            case SHOW -> SHOW_CHOICES.length;
            case ARMS -> ARM_CHOICES.length;
            case HEAD -> FACE_CHOICES.length;
            case TORSO -> TORSO_CHOICES.length;
            case LEGS -> LEG_CHOICES.length;
            case SIZE -> SIZE_CHOICES.length;
            case OPACITY -> OPACITY_CHOICES.length;
            case GLOW -> GLOW_CHOICES.length;
            case HAT -> HAT_CHOICES.length;
            // Any field that is not an enum, including an out-of-range index, counts swatches.
            default -> SWATCHES.length; // colour fields
        };
    }

    private static CompoundTag root(LivingEntity entity) {
        // getCompound hands back a new empty tag when KEY is absent, so edits persist only once
        // save() puts the tag back.
        return entity.getData(NightmareAttachments.PERSISTENT_DATA).getCompound(KEY);
    }

    /**
     * Every mutator ends here: root is put back under KEY and the attachment is set again.
     */
    private static void save(LivingEntity entity, CompoundTag root) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        data.put(KEY, root);
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    /** The store key of {@code target} ({@code 0} -> {@value #SHARED}). */
    private static String targetKey(int target) {
        // Both 0 and out-of-range indices map to the shared entry, so a bad index reads or writes
        // All instead of throwing.
        if (target <= 0 || target >= TARGETS) return SHARED;
        // This is checked before the dual branch because DEVIL_MARKINGS = E + 3 would index
        // DUAL_IDS[2], past its end.
        if (target == DEVIL_MARKINGS) return DEVIL_ID;
        // Lightning Flame (E + 1) maps to DUAL_IDS[0] and Iron Shadow (E + 2) to DUAL_IDS[1].
        return target <= ELEMENTS.length ? ELEMENTS[target - 1].id() : DUAL_IDS[target - ELEMENTS.length - 1];
    }

    /** Whether {@code target} is {@link #DEVIL_MARKINGS}. */
    public static boolean devilTarget(int target) {
        return target == DEVIL_MARKINGS;
    }

    /**
     * Bitmask of the forms {@code entity} can wear: bit {@code target - 1} is set for each known target.
     *
     * <p>For a player with an origin only the origin's known elements count; otherwise any held spell of an element
     * counts as knowing it.
     */
    public static int knownMask(LivingEntity entity) {
        // A player with an origin gets elements only from that origin. Held spells count only when
        // there is no origin, which is always the case for non-players.
        boolean origin = entity instanceof Player && DragonSlayerOrigin.hasOrigin(entity);
        int mask = 0;
        for (int i = 0; i < ELEMENTS.length; i++) {
            DragonElement element = ELEMENTS[i];
            if (DragonSlayerOrigin.knows(entity, element)
                    || (!origin && learnedAny(entity, element))) mask |= 1 << i;
        }
        // A dual form is known either through its element pair or by holding its Dragon Mode skill
        // directly.
        if (DragonSlayerOrigin.knowsPair(entity, DragonElement.FIRE, DragonElement.LIGHTNING)
                || learned(entity, DualDragonMagics.LIGHTNING_FLAME_DRAGON_MODE))
            mask |= 1 << (LIGHTNING_FLAME - 1);
        if (DragonSlayerOrigin.knowsPair(entity, DragonElement.IRON, DragonElement.SHADOW)
                || learned(entity, DualDragonMagics.IRON_SHADOW_DRAGON_MODE))
            mask |= 1 << (IRON_SHADOW - 1);
        if (ArcaneSlayerOrigin.knows(entity, ArcaneSlayerElement.ICE_DEVIL)
                || SlayerArts.learned(entity, ArcaneSpell.DEVIL_SLAYER_MODE))
            mask |= 1 << (DEVIL_MARKINGS - 1);
        return mask;
    }

    private static boolean learned(LivingEntity entity, DeferredHolder<ManasSkill, ? extends ManasSkill> holder) {
        // isBound guards get(), which throws on an unbound holder.
        return holder.isBound() && SkillAPI.getSkillsFrom(entity).getSkill(holder.get()).isPresent();
    }

    /** Whether {@code entity} holds any spell of {@code element}. */
    private static boolean learnedAny(LivingEntity entity, DragonElement element) {
        for (ResourceLocation id : element.spells()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // Spell ids missing from the skill registry are skipped rather than failing.
            if (skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent()) return true;
        }
        return false;
    }

    /** Whether {@code entity} knows any dragon form. */
    public static boolean available(LivingEntity entity) {
        return knownMask(entity) != 0;
    }

    /** The edited target: {@code 0} = All, {@code 1..ELEMENTS.length} = that element, then the two dual Dragon Modes ({@link #LIGHTNING_FLAME}/{@link #IRON_SHADOW}), then {@link #DEVIL_MARKINGS}. An unknown form falls back to All. */
    public static int target(LivingEntity entity) {
        int t = root(entity).getInt(TARGET_KEY); // getInt() = 0 when absent
        if (t <= 0 || t >= TARGETS) return 0;
        // The stored target is re-checked against the known forms on every read. A form lost later
        // reads as All, but the stored value is kept and returns if the form is regained.
        return ((knownMask(entity) >> (t - 1)) & 1) != 0 ? t : 0;
    }

    public static void setTarget(LivingEntity entity, int target) {
        if (target < 0 || target >= TARGETS) return;
        // Only All (0) and currently known forms can be selected. A rejected call leaves storage
        // unchanged.
        if (target > 0 && ((knownMask(entity) >> (target - 1)) & 1) == 0) return;
        CompoundTag root = root(entity);
        root.putInt(TARGET_KEY, target);
        save(entity, root);
    }

    /** One field of {@code entry}: colours via {@link CosmeticColor#read} (absent = -1), enums reduced modulo their span. */
    private static int read(CompoundTag entry, int field) {
        String key = FIELD_KEYS[field];
        // Colour fields use -1 as the absent value and bypass the Default and modulo handling
        // below.
        if (colorField(field)) return CosmeticColor.read(entry, key, -1, SWATCHES.length);
        if (!entry.contains(key)) return DEFAULT;
        // Out-of-span values wrap instead of failing. LEGS has 3 choices, so a stored 7 reads as 1
        // and a stored -1 reads as 2.
        return Math.floorMod(entry.getInt(key), choices(field));
    }

    /** {@code entity}'s stored setting for {@code field} of the edited target. */
    public static int get(LivingEntity entity, int field) {
        // Reads only the edited target's own entry, with no fallback to All; resolve() applies
        // that fallback.
        return read(root(entity).getCompound(targetKey(target(entity))), field);
    }

    /** Sets the edited target's {@code field}. Default values are removed, and an emptied entry is dropped. */
    public static void set(LivingEntity entity, int field, int value) {
        if (field < 0 || field >= FIELDS) return;
        CompoundTag root = root(entity);
        // Writes go to target(), so a stored but no longer known form edits All instead.
        String target = targetKey(target(entity));
        CompoundTag entry = root.getCompound(target);
        String key = FIELD_KEYS[field];
        if (colorField(field)) CosmeticColor.write(entry, key, value, SWATCHES.length);
        else if (Math.floorMod(value, choices(field)) == DEFAULT) entry.remove(key);
        else entry.putInt(key, Math.floorMod(value, choices(field)));
        // An entry left with no keys is removed rather than kept empty.
        if (entry.isEmpty()) root.remove(target); else root.put(target, entry);
        save(entity, root);
    }

    // ------------------------------------------------------------------ facial features

    /** Lowest value of an axis. */
    public static int faceMin(int axis) {
        return FACE_MIN[axis];
    }

    public static int faceMax(int axis) {
        return FACE_MAX[axis];
    }

    public static int faceNeutral(int axis) {
        return FACE_NEUTRAL[axis];
    }

    /** Number of values of an axis ({@code faceMin..faceMax}). */
    public static int faceSpan(int axis) {
        return FACE_MAX[axis] - FACE_MIN[axis] + 1;
    }

    /** The axis's option labels: the value each option stores. */
    public static String[] faceChoices(int axis) {
        String[] out = new String[faceSpan(axis)];
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(FACE_MIN[axis] + i);
        return out;
    }

    /** Clamps a value to its axis range. */
    public static int clampFace(int axis, int value) {
        return Math.max(FACE_MIN[axis], Math.min(FACE_MAX[axis], value));
    }

    /** A copy of the neutral face values. */
    public static int[] neutralFace() {
        return FACE_NEUTRAL.clone();
    }

    /** Options for an axis: its value labels plus a trailing "All" option ({@link #faceOption} == span -- inherit the shared default). */
    public static String[] faceOptionChoices(int axis) {
        String[] out = java.util.Arrays.copyOf(faceChoices(axis), faceSpan(axis) + 1);
        out[out.length - 1] = "All";
        return out;
    }

    private static int storedFace(CompoundTag root, int target, int axis) {
        // All keeps its face array directly at the root. Every other target keeps it inside its
        // own entry, where an older save holds it under FACE_KEY.
        CompoundTag entry = root.getCompound(targetKey(target));
        int[] raw = target == 0 ? root.getIntArray(FACE_KEY)
                : entry.contains(ENTRY_FACE_KEY) ? entry.getIntArray(ENTRY_FACE_KEY)
                : entry.getIntArray(FACE_KEY);
        // A missing or short array, or an inherit slot on a non-shared target, reads as neutral
        // for All and FACE_INHERIT elsewhere. Anything else is clamped, so out-of-range stored
        // values never leave this method.
        if (axis >= raw.length || target != 0 && raw[axis] == FACE_INHERIT) return target == 0 ? FACE_NEUTRAL[axis] : FACE_INHERIT;
        return clampFace(axis, raw[axis]);
    }

    /** The edited target's option index for {@code axis}, or the span when it inherits the shared default. */
    public static int faceOption(LivingEntity entity, int axis) {
        int value = storedFace(root(entity), target(entity), axis);
        // The option index is the value minus the axis floor. For eye_y (-2..2), value 0 is option
        // 2, and inheriting is option 5, the span.
        return value == FACE_INHERIT ? faceSpan(axis) : value - FACE_MIN[axis];
    }

    /** Sets the edited target's value for {@code axis} from its option index (an option past the span = "All": inherit the shared default). */
    public static void setFaceOption(LivingEntity entity, int axis, int option) {
        if (axis < 0 || axis >= FACE_AXES) return;
        int target = target(entity);
        CompoundTag root = root(entity);
        int[] face = new int[FACE_AXES]; // seeded from the stored face, so one axis' edit never clobbers another's
        for (int i = 0; i < FACE_AXES; i++) face[i] = storedFace(root, target, i);
        // Any option at or past the span selects "All". For All itself that means back to neutral,
        // since there is nothing to inherit from.
        boolean inherit = option >= faceSpan(axis);
        face[axis] = inherit ? (target == 0 ? FACE_NEUTRAL[axis] : FACE_INHERIT) : clampFace(axis, option + FACE_MIN[axis]);
        if (target == 0) {
            // A fully neutral shared face is not stored.
            if (java.util.Arrays.equals(face, FACE_NEUTRAL)) root.remove(FACE_KEY); else root.putIntArray(FACE_KEY, face);
            save(entity, root);
            return;
        }
        String key = targetKey(target);
        CompoundTag entry = root.getCompound(key);
        boolean empty = true;
        for (int value : face) empty &= value == FACE_INHERIT; // every axis back to All: clear the override
        if (entry.getTagType(FACE_KEY) == Tag.TAG_INT_ARRAY) entry.remove(FACE_KEY);
        if (empty) entry.remove(ENTRY_FACE_KEY); else entry.putIntArray(ENTRY_FACE_KEY, face);
        if (entry.isEmpty()) root.remove(key); else root.put(key, entry);
        save(entity, root);
    }

    /** Every field and face axis of every target for {@code entity}, laid out by {@link #slot}/{@link #faceSlot}. Empty = all defaults. */
    public static int[] pack(LivingEntity entity) {
        CompoundTag root = root(entity);
        // A root holding only the edit target still builds the array and then matches DEFAULT_PACK
        // below.
        if (root.isEmpty()) return new int[0];
        int[] out = new int[PACKED];
        // Layout example: slot(2, GLOW) = 2 * 21 + 7 = 49, and faceSlot(2, FACE_BROW) = 2 * 21 +
        // 12 + 8 = 62.
        for (int t = 0; t < TARGETS; t++) {
            CompoundTag entry = root.getCompound(targetKey(t));
            for (int f = 0; f < FIELDS; f++) out[slot(t, f)] = read(entry, f);
            for (int axis = 0; axis < FACE_AXES; axis++) out[faceSlot(t, axis)] = storedFace(root, t, axis);
        }
        // nothing but defaults: send nothing
        return java.util.Arrays.equals(out, DEFAULT_PACK) ? new int[0] : out;
    }

    /** A copy of the baseline pack. */
    public static int[] defaults() {
        return DEFAULT_PACK.clone();
    }

    /** Packed-array slot of {@code field} under {@code target}. */
    public static int slot(int target, int field) {
        // STRIDE (21) must equal FIELDS + FACE_AXES (12 + 9). Adding a field or axis without
        // raising it makes neighbouring targets overlap.
        return target * STRIDE + field;
    }

    /** Packed-array slot of face {@code axis} under {@code target}. */
    public static int faceSlot(int target, int axis) {
        return target * STRIDE + FIELDS + axis;
    }

    /**
     * The effective value of {@code field} for {@code target} in a {@link #pack packed} array: the target's own
     * non-default value, else the shared "All" value. Devil Markings always uses its own value. A missing or
     * mis-sized array yields the default ({@code -1} for colours, {@code 0} otherwise).
     */
    public static int resolve(@Nullable int[] packed, int target, int field) {
        int sentinel = colorField(field) ? -1 : 0;
        // The length must be exactly PACKED, so the empty all-defaults pack also lands here and
        // yields the default.
        if (packed == null || packed.length != PACKED) return sentinel;
        if (target > 0 && target < TARGETS) {
            int own = packed[slot(target, field)];
            // Devil Markings never inherits the shared choice
            if (own != sentinel || target == DEVIL_MARKINGS) return own;
        }
        // Out-of-range targets also read the shared slot.
        return packed[slot(0, field)]; // the shared "All" choice
    }

    /** The effective value of face {@code axis} for {@code target} in a packed array: the target's own override, else the shared "All" axis, else the neutral value. */
    public static int faceOf(@Nullable int[] packed, int target, int axis) {
        if (packed == null || packed.length != PACKED) return FACE_NEUTRAL[axis];
        if (target > 0 && target < TARGETS) {
            int own = packed[faceSlot(target, axis)];
            // Clamped here as well, so an out-of-range value in a packed array never reaches
            // callers.
            if (own != FACE_INHERIT) return clampFace(axis, own);
        }
        int all = packed[faceSlot(0, axis)];
        // A shared slot holding FACE_INHERIT falls back to neutral too.
        return all == FACE_INHERIT ? FACE_NEUTRAL[axis] : clampFace(axis, all);
    }

    /** Maps a look id (an element id, optionally with an {@code _}-suffix, a dual form id or the Devil Markings id) to its target; unknown ids -> {@code 0}. */
    public static int targetOf(String lookId) {
        // Devil and dual ids are matched before the underscore split, which would otherwise cut
        // them to their first word and could match an element.
        if (DEVIL_ID.equals(lookId)) return DEVIL_MARKINGS;
        for (int i = 0; i < DUAL_IDS.length; i++) if (DUAL_IDS[i].equals(lookId)) return ELEMENTS.length + 1 + i;
        DragonElement element = DragonElement.byId(lookId);
        if (element == null) {
            int cut = lookId.indexOf('_');
            // A suffixed id uses the part before its first underscore, so "<element>_x" maps to
            // that element. cut > 0 ignores a leading underscore.
            element = cut > 0 ? DragonElement.byId(lookId.substring(0, cut)) : null;
        }
        // Element ordinal N maps to target N + 1, matching ELEMENTS = values().
        return element == null ? 0 : element.ordinal() + 1;
    }

    /** Cell value for a {@link #SIZE} choice. */
    public static int cell(int size) {
        // CELLS lines up with SIZE_CHOICES: Default 4, Small 3, Normal 4, Large 6. floorMod wraps
        // any other input into that range.
        return CELLS[Math.floorMod(size, CELLS.length)];
    }

    /**
     * Alpha (0..255) from a stored {@link #OPACITY} notch; {@link #DEFAULT} or an out-of-range notch yields {@code fallback}.
     */
    public static int opacityAlpha(int opacity, int fallback) {
        // Percent times 2.55 gives 0..255. Notch 1 (10%) is round(25.5) = 26, notch 10 (55%) is
        // 140, and notch 19 (100%) is 255. min caps any float overshoot.
        return opacity <= DEFAULT || opacity >= OPACITY_CHOICES.length
                ? fallback
                : Math.min(255, Math.round((OPACITY_MIN + (opacity - 1) * OPACITY_STEP) * 2.55f));
    }

    /** 0xRRGGBB for a stored colour code: negative = {@code fallback}, custom codes decode as-is, swatch codes index {@link #SWATCHES}. */
    public static int rgb(int value, int fallback) {
        if (value < 0) return fallback;
        // Custom codes are tested first, so a custom value is never wrapped into SWATCHES.
        if (CosmeticColor.custom(value)) return CosmeticColor.rgb(value);
        // Swatch indices wrap rather than fail.
        return SWATCHES[Math.floorMod(value, SWATCHES.length)];
    }
}
