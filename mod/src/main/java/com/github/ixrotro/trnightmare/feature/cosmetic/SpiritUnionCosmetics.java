/*
 * Keeps each spirit-union form's cosmetic choices as flat keys in the entity's persistent-data
 * CompoundTag and turns them into one int per element. Setters fetch the tag, reduce or validate
 * the value, put it, and hand the tag back through setData; getters apply per-key defaults so an
 * empty tag still gives a complete look. Colour settings go through UnionColor, which hands
 * reading, writing and preset extraction to CosmeticColor. pack joins one element's style bits
 * (0-11) with its hidden-layer mask (12 and up), and the static *Of accessors decode that int
 * again, clamping fields that have spare bit patterns.
 */
package com.github.ixrotro.trnightmare.feature.cosmetic;

import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import io.github.manasmods.tensura.ability.magic.Element;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Cosmetic state of the spirit-union forms, stored as flat fields on the entity's persistent
 * data and packed per element into a single int.
 */
public final class SpiritUnionCosmetics {

    /**
     * Eye shape codes, named width by height. 0 is not one of them: validEye turns 0 and any other
     * value into EYE_1X2, so an unset eye key reads as 1x2.
     */
    public static final int EYE_1X2 = 1;
    public static final int EYE_2X2 = 2;
    public static final int EYE_2X1 = 3;

    // Wind union: body variants, cloak, stripe and eye colours.
    public static final String[] WIND_BODIES = {"Baryon", "SpiritDive"};
    /**
     * Indices into WIND_BODIES, as stored under the wind body key and packed into bit 10.
     */
    public static final int WIND_BARYON = 0;
    public static final int WIND_DIVE = 1;
    /** Cloak colours. */
    public static final String[] WIND_CLOAKS = {"Green", "Orange", "White", "Blue"};
    public static final String[] WIND_STRIPES = {"Black", "White", "Yellow", "Blue"};
    public static final String[] WIND_EYE_COLORS = {"Red", "Black", "Yellow", "White", "Blue"};

    // Darkness union: body and eye colours.
    public static final String[] DARK_BODIES = {"Black", "Red"};
    public static final String[] DARK_EYE_COLORS = {"Black", "Red", "Blue", "White"};

    // Water union: body variants and colour.
    public static final String[] WATER_BODIES = {"dragon", "glacier", "valkyrie"};
    public static final String[] WATER_COLORS = {"Icey", "Blue", "White", "Black", "Grey"};
    /**
     * Indices into WATER_BODIES; waterBodyOf clamps the spare two-bit value 3 down to
     * WATER_VALKYRIE.
     */
    public static final int WATER_DRAGON = 0;
    public static final int WATER_GLACIER = 1;
    public static final int WATER_VALKYRIE = 2;

    // Fire union: skin, tattoo, wraps and eye colours.
    public static final String[] FIRE_SKINS = {"Red", "Black", "White", "Grey", "Blue"};
    public static final String[] FIRE_TATTOOS = {"Orange", "Yellow", "Black", "White"};
    public static final String[] FIRE_WRAPS = {"Black", "White", "Grey"};
    public static final String[] FIRE_EYE_COLORS = {"Pink", "White", "Red", "Black", "Gray"};

    // Space union: body, coat, face, mouth, eyes and colours.
    public static final String[] SPACE_BODIES = {"Void", "Hope"};
    // Face options: eyes or a visor.
    public static final String[] SPACE_FACES = {"Eyes", "Visor"};
    public static final String[] SPACE_MOUTHS = {"Grin", "Drool", "Off"};
    public static final String[] SPACE_EYES = {"Malice", "Ignorance", "Off"};
    // Values past these presets ("Auto") follow the body — cyan for hope, black for void.
    public static final String[] SPACE_COLORS = {"Black", "Red", "Gold", "White", "Cyan"};
    public static final String[] SPACE_EYE_COLORS = {"White", "Black", "Red", "Blue"};
    /**
     * SPACE_VOID and SPACE_HOPE index SPACE_BODIES; SPACE_VISOR indexes SPACE_FACES, and SPACE_OFF
     * is the shared last index of SPACE_MOUTHS and SPACE_EYES.
     */
    public static final int SPACE_VOID = 0;
    public static final int SPACE_HOPE = 1;
    public static final int SPACE_VISOR = 1;
    public static final int SPACE_OFF = 2;
    /** The default past the presets: follow the body — cyan for hope, black for void. */
    private static final int SPACE_COLOR_AUTO = 7;

    // Hideable layers, one bit each in the element's hidden-layer mask.
    public static final String[] DARK_LAYERS = {
            "Wings", "Horns", "Arm", "Torso", "Flakes", "Face", "Eye"};
    /**
     * Bit positions in the darkness hidden-layer mask, in the same order as DARK_LAYERS; setLayer
     * and layerShown shift 1 left by these.
     */
    public static final int DARK_WINGS = 0;
    public static final int DARK_HORNS = 1;
    public static final int DARK_ARM = 2;
    public static final int DARK_TORSO = 3;
    public static final int DARK_FLAKES = 4;
    public static final int DARK_FACE = 5;
    public static final int DARK_EYE = 6;

    /**
     * Twelve wind layers use mask bits 0-11, so setAllLayers hides them all with (1 << 12) - 1 =
     * 0xFFF.
     */
    public static final String[] WIND_LAYERS = {
            "Tails", "Cloak", "Mantles", "Hood", "Face", "Eyes", "Embers", "Sleeves",
            "Crown", "Wing", "Sigils", "Aura"};
    public static final int WIND_TAILS = 0;
    public static final int WIND_CLOAK = 1;
    public static final int WIND_MANTLES = 2;
    public static final int WIND_HOOD = 3;
    public static final int WIND_FACE = 4;
    public static final int WIND_EYES = 5;
    public static final int WIND_EMBERS = 6;
    public static final int WIND_SLEEVES = 7;
    public static final int WIND_CROWN = 8;
    public static final int WIND_WING = 9;
    public static final int WIND_SIGILS = 10;
    public static final int WIND_AURA = 11;

    /**
     * Eighteen water layers, the most of any union, use mask bits 0-17; after pack's shift they
     * sit on bits 12-29, inside the 20 mask bits pack keeps.
     */
    public static final String[] WATER_LAYERS = {
            "Wings", "Tail", "Dragon", "Armor", "Greaves", "Collar", "Flowers", "Snow",
            "Eyes", "Sash", "Patch", "Shoulders", "Crown", "Skirt", "Gauntlets",
            "Ribbons", "Droplets", "Halo"};
    public static final int WATER_WINGS = 0;
    public static final int WATER_TAIL = 1;
    public static final int WATER_DRAGON_LAYER = 2;
    public static final int WATER_ARMOR = 3;
    public static final int WATER_COLLAR = 5;
    public static final int WATER_FLOWERS = 6;
    public static final int WATER_SNOW = 7;
    public static final int WATER_EYES = 8;
    public static final int WATER_SASH = 9;
    public static final int WATER_PATCH = 10;
    public static final int WATER_SHOULDERS = 11;
    /**
     * Declared out of order but still equal to its position in WATER_LAYERS, the fifth entry.
     */
    public static final int WATER_GREAVES = 4;
    public static final int WATER_CROWN = 12;
    public static final int WATER_SKIRT = 13;
    public static final int WATER_GAUNTLETS = 14;
    public static final int WATER_RIBBONS = 15;
    public static final int WATER_DROPLETS = 16;
    public static final int WATER_HALO = 17;

    /**
     * Eight fire layers, so hiding all of them stores 0xFF.
     */
    public static final String[] FIRE_LAYERS = {
            "Tattoos", "Arms", "Face", "Rings", "Horns", "Wraps", "Swirls", "Embers"};
    public static final int FIRE_TATTOOS_LAYER = 0;
    public static final int FIRE_ARMS = 1;
    public static final int FIRE_FACE = 2;
    public static final int FIRE_RINGS = 3;
    public static final int FIRE_HORNS = 4;
    public static final int FIRE_WRAPS_LAYER = 5;
    public static final int FIRE_SWIRLS = 6;
    public static final int FIRE_EMBERS = 7;

    /**
     * Fifteen space layers, so hiding all of them stores 0x7FFF.
     */
    public static final String[] SPACE_LAYERS = {
            "Body", "Spirals", "Marks", "Shards", "Sparkles", "Face", "Crest", "Galaxies",
            "Nebula", "Halo", "Band", "Glints", "Emblem", "Stars", "Flares"};
    public static final int SPACE_BODY_LAYER = 0;
    public static final int SPACE_SPIRALS = 1;
    public static final int SPACE_MARKS = 2;
    public static final int SPACE_SHARDS = 3;
    public static final int SPACE_SPARKLES = 4;
    public static final int SPACE_FACE_LAYER = 5;
    public static final int SPACE_CREST = 6;
    public static final int SPACE_GALAXIES = 7;
    public static final int SPACE_NEBULA = 8;
    public static final int SPACE_HALO = 9;
    public static final int SPACE_BAND = 10;
    public static final int SPACE_GLINTS = 11;
    public static final int SPACE_EMBLEM = 12;
    public static final int SPACE_STARS = 13;
    public static final int SPACE_FLARES = 14;

    /**
     * The slice of state one union reads, packed into one int: bits 0-11 are that union's
     * cosmetic fields (its eye fits in two bits either way), bits 12.. the hidden-layer mask.
     */
    private static final int LAYER_SHIFT = 12;

    /** Spirit colour indices (0 red, 1 black, 2 yellow, 3 white, 4 blue). */
    private static final int[] WIND_EYE_TO_SPIRIT_EYE = {0, 1, 2, 3, 4};
    /**
     * Maps DARK_EYE_COLORS order (Black, Red, Blue, White) onto spirit indices; e.g. Blue, index
     * 2, becomes 4.
     */
    private static final int[] DARK_EYE_TO_SPIRIT_EYE = {1, 0, 4, 3};
    private static final int DARK_EYE_DEFAULT = EYE_1X2;
    /**
     * FIRE_TATTOO's fallback is index 1 of FIRE_TATTOOS (Yellow), not 0.
     */
    private static final int FIRE_TATTOO_DEFAULT = 1;

    /**
     * Every key lives in the same persistent-data tag under the trnightmare_ prefix. The
     * per-element eye position and hidden-layer keys are built at runtime by eyeKey and hiddenKey
     * instead of being listed here.
     */
    private static final String DARK_EYE_KEY = "trnightmare_dark_union_eye";
    private static final String DARK_BODY_KEY = "trnightmare_dark_union_body";
    private static final String DARK_EYE_COLOR_KEY = "trnightmare_dark_union_eye_color";
    private static final String WIND_EYE_KEY = "trnightmare_wind_union_eye";
    private static final String WIND_EYE_COLOR_KEY = "trnightmare_wind_union_eye_color";
    private static final String WIND_STRIPES_OFF_KEY = "trnightmare_wind_union_stripes_off";
    private static final String WIND_CLOAK_KEY = "trnightmare_wind_union_cloak";
    private static final String WIND_STRIPE_COLOR_KEY = "trnightmare_wind_union_stripe_color";
    private static final String WIND_BODY_KEY = "trnightmare_wind_union_body";
    private static final String WATER_EYE_KEY = "trnightmare_water_union_eye";
    private static final String WATER_BODY_KEY = "trnightmare_water_union_body";
    private static final String WATER_COLOR_KEY = "trnightmare_water_union_color";
    private static final String FIRE_EYE_KEY = "trnightmare_fire_union_eye";
    private static final String FIRE_SKIN_KEY = "trnightmare_fire_union_skin";
    private static final String FIRE_TATTOO_KEY = "trnightmare_fire_union_tattoo";
    private static final String FIRE_WRAPS_KEY = "trnightmare_fire_union_wraps";
    private static final String FIRE_EYE_COLOR_KEY = "trnightmare_fire_union_eye_color";
    private static final String SPACE_BODY_KEY = "trnightmare_space_union_body";
    private static final String SPACE_COAT_OFF_KEY = "trnightmare_space_union_coat_off";
    private static final String SPACE_FACE_KEY = "trnightmare_space_union_face";
    private static final String SPACE_MOUTH_KEY = "trnightmare_space_union_mouth";
    private static final String SPACE_EYES_KEY = "trnightmare_space_union_eyes";
    private static final String SPACE_COLOR_KEY = "trnightmare_space_union_color";
    private static final String SPACE_EYE_COLOR_KEY = "trnightmare_space_union_eye_color";
    /**
     * Read with getBoolean, so an absent key is false and the armor counts as shown.
     */
    private static final String ARMOR_HIDDEN_KEY = "trnightmare_spirit_union_armor_hidden";

    /**
     * A colour setting of one union: its element, colour slot, storage key, default preset
     * and number of presets.
     */
    public enum UnionColor {
        /**
         * Arguments are element, slot in the colors() array, storage key, fallback preset and
         * preset count. Slots run 0-2 within one element, which is why colors() allocates three
         * entries. DARK_EYE's fallback 1 is Red.
         */
        DARK_BODY(Element.DARKNESS, 0, DARK_BODY_KEY, 0, DARK_BODIES.length),
        DARK_EYE(Element.DARKNESS, 1, DARK_EYE_COLOR_KEY, 1, DARK_EYE_COLORS.length),
        WIND_CLOAK(Element.WIND, 0, WIND_CLOAK_KEY, 0, WIND_CLOAKS.length),
        WIND_STRIPE(Element.WIND, 1, WIND_STRIPE_COLOR_KEY, 0, WIND_STRIPES.length),
        WIND_EYE(Element.WIND, 2, WIND_EYE_COLOR_KEY, 0, WIND_EYE_COLORS.length),
        WATER(Element.WATER, 0, WATER_COLOR_KEY, 0, WATER_COLORS.length),
        FIRE_SKIN(Element.FLAME, 0, FIRE_SKIN_KEY, 0, FIRE_SKINS.length),
        FIRE_TATTOO(Element.FLAME, 1, FIRE_TATTOO_KEY, FIRE_TATTOO_DEFAULT, FIRE_TATTOOS.length),
        /**
         * Qualified because inside the enum the bare name FIRE_WRAPS resolves to this constant,
         * not to the outer string array.
         */
        FIRE_WRAPS(Element.FLAME, 2, FIRE_WRAPS_KEY, 0, SpiritUnionCosmetics.FIRE_WRAPS.length),
        /**
         * The preset count is SPACE_COLOR_AUTO + 1 = 8, so the auto value 7 is accepted as a
         * preset even though SPACE_COLORS has five entries. Indices 5 to 7 all resolve from the
         * body in spaceColor and spaceColorOf.
         */
        SPACE_BODY(Element.SPACE, 0, SPACE_COLOR_KEY, SPACE_COLOR_AUTO, SPACE_COLOR_AUTO + 1),
        SPACE_EYE(Element.SPACE, 1, SPACE_EYE_COLOR_KEY, 0, SPACE_EYE_COLORS.length);

        /**
         * element and slot are read only by colors(); key, fallback and presets are passed to
         * CosmeticColor on every read and write.
         */
        private final Element element;
        private final int slot;
        private final String key;
        private final int fallback;
        private final int presets;

        UnionColor(Element element, int slot, String key, int fallback, int presets) {
            this.element = element; this.slot = slot; this.key = key;
            this.fallback = fallback; this.presets = presets;
        }

        /** The stored value: a preset index or a custom colour. */
        public int value(LivingEntity entity) {
            // Reads the live tag on each call; fallback and presets go to CosmeticColor.read,
            // which decides how absent or out-of-range entries come out.
            return CosmeticColor.read(data(entity), key, fallback, presets);
        }

        /** The preset index of the stored value. */
        public int preset(LivingEntity entity) {
            // Reduces the stored value through CosmeticColor.preset with this setting's fallback.
            // The public getters and packStyle use this preset form, not value.
            return CosmeticColor.preset(value(entity), fallback);
        }

        /** Stores a preset index or a custom colour. */
        public void set(LivingEntity entity, int value) {
            // Fetch, edit, then setData, so the attachment holds the updated tag. Range handling
            // of value is left to CosmeticColor.write, given the preset count.
            CompoundTag data = data(entity);
            CosmeticColor.write(data, key, value, presets);
            entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
        }
    }

    /**
     * The custom colours of the element's union by slot (see {@link CosmeticColor#customOrZero});
     * all zeros when no element is given.
     */
    public static int[] colors(LivingEntity entity, @Nullable Element element) {
        // One entry per slot. Slots that no constant of this element uses stay 0, and so do all
        // three for an element with no colour settings.
        int[] out = new int[3];
        if (element == null) return out;
        // Scans every constant; for WIND this fills slots 0, 1 and 2 from the cloak, stripe and
        // eye settings.
        for (UnionColor color : UnionColor.values()) {
            if (color.element == element) out[color.slot] = CosmeticColor.customOrZero(color.value(entity));
        }
        return out;
    }

    private SpiritUnionCosmetics() {}

    /**
     * Every read and write in this class goes through this one attachment tag.
     */
    private static CompoundTag data(LivingEntity entity) {
        return entity.getData(NightmareAttachments.PERSISTENT_DATA);
    }

    /**
     * A present key is reduced with floorMod, so a stored -1 with two options reads as 1 and a
     * stored 5 with three options reads as 2. An absent key returns the fallback unreduced.
     */
    private static int get(LivingEntity entity, String key, int fallback, int options) {
        CompoundTag data = data(entity);
        return data.contains(key) ? Math.floorMod(data.getInt(key), options) : fallback;
    }

    /**
     * Stores the value as given; every caller reduces or validates it first.
     */
    private static void set(LivingEntity entity, String key, int value) {
        CompoundTag data = data(entity);
        data.putInt(key, value);
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    /** The stored eye option; anything invalid reads as the 1x2 eye. */
    private static int eye(LivingEntity entity, String key) {
        // getInt gives 0 for a missing key, and validEye turns that 0 into EYE_1X2.
        return validEye(data(entity).getInt(key));
    }

    /**
     * Each eye setter validates first, so an unknown shape is saved as EYE_1X2.
     */
    public static void setDarkEye(LivingEntity entity, int eye) { set(entity, DARK_EYE_KEY, validEye(eye)); }

    /**
     * The dark body goes through UnionColor.DARK_BODY, so CosmeticColor.write stores it with
     * DARK_BODIES.length as the preset count.
     */
    public static void setDarkBody(LivingEntity entity, int body) { UnionColor.DARK_BODY.set(entity, body); }

    public static void setDarkEyeColor(LivingEntity entity, int color) { UnionColor.DARK_EYE.set(entity, color); }

    public static void setWindEye(LivingEntity entity, int eye) { set(entity, WIND_EYE_KEY, validEye(eye)); }

    public static void setWindEyeColor(LivingEntity entity, int color) { UnionColor.WIND_EYE.set(entity, color); }

    /** Stored stripes-off (data defaults read "on"), so fresh stores show the stripes. */
    public static void setWindStripes(LivingEntity entity, boolean on) {
        CompoundTag data = data(entity);
        // Negated so that getBoolean's false for an absent key means the stripes are on.
        data.putBoolean(WIND_STRIPES_OFF_KEY, !on);
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    public static void setWindCloak(LivingEntity entity, int cloak) { UnionColor.WIND_CLOAK.set(entity, cloak); }

    public static void setWindStripeColor(LivingEntity entity, int color) { UnionColor.WIND_STRIPE.set(entity, color); }

    /**
     * floorMod maps any int onto 0 or 1; e.g. 3 stores 1 and -1 stores 1.
     */
    public static void setWindBody(LivingEntity entity, int body) { set(entity, WIND_BODY_KEY, Math.floorMod(body, WIND_BODIES.length)); }

    public static void setWaterEye(LivingEntity entity, int eye) { set(entity, WATER_EYE_KEY, validEye(eye)); }

    public static void setWaterBody(LivingEntity entity, int body) { set(entity, WATER_BODY_KEY, Math.floorMod(body, WATER_BODIES.length)); }

    public static void setWaterColor(LivingEntity entity, int color) { UnionColor.WATER.set(entity, color); }

    public static void setFireEye(LivingEntity entity, int eye) { set(entity, FIRE_EYE_KEY, validEye(eye)); }

    public static void setFireSkin(LivingEntity entity, int skin) { UnionColor.FIRE_SKIN.set(entity, skin); }

    public static void setFireTattoo(LivingEntity entity, int tattoo) { UnionColor.FIRE_TATTOO.set(entity, tattoo); }

    public static void setFireWraps(LivingEntity entity, int wraps) { UnionColor.FIRE_WRAPS.set(entity, wraps); }

    /**
     * The fire eye colour is a plain int key rather than a UnionColor, so it is only ever a preset
     * index, reduced modulo five here.
     */
    public static void setFireEyeColor(LivingEntity entity, int color) { set(entity, FIRE_EYE_COLOR_KEY, Math.floorMod(color, FIRE_EYE_COLORS.length)); }

    public static void setSpaceBody(LivingEntity entity, int body) { set(entity, SPACE_BODY_KEY, Math.floorMod(body, SPACE_BODIES.length)); }

    /** Stored coat-off (data defaults read "on"), so fresh stores paint the coat. */
    public static void setSpaceCoat(LivingEntity entity, boolean on) {
        CompoundTag data = data(entity);
        data.putBoolean(SPACE_COAT_OFF_KEY, !on);
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    public static void setSpaceFace(LivingEntity entity, int face) { set(entity, SPACE_FACE_KEY, Math.floorMod(face, SPACE_FACES.length)); }

    public static void setSpaceMouth(LivingEntity entity, int mouth) { set(entity, SPACE_MOUTH_KEY, Math.floorMod(mouth, SPACE_MOUTHS.length)); }

    public static void setSpaceEyes(LivingEntity entity, int eyes) { set(entity, SPACE_EYES_KEY, Math.floorMod(eyes, SPACE_EYES.length)); }

    public static void setSpaceColor(LivingEntity entity, int color) { UnionColor.SPACE_BODY.set(entity, color); }

    public static void setSpaceEyeColor(LivingEntity entity, int color) { UnionColor.SPACE_EYE.set(entity, color); }

    /** Stored hidden (data defaults read "shown"), so fresh stores keep the armor on. */
    public static void setArmorShown(LivingEntity entity, boolean shown) {
        CompoundTag data = data(entity);
        data.putBoolean(ARMOR_HIDDEN_KEY, !shown);
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    public static boolean armorHidden(LivingEntity entity) {
        // false when the key was never written.
        return data(entity).getBoolean(ARMOR_HIDDEN_KEY);
    }

    /** Eye height, side and spacing choices of a union form, stored per element. */
    public static final String[] EYE_RAISES = {"Default", "Raised", "Lowered"};
    public static final String[] EYE_SIDES = {"Centered", "Left", "Right"};
    public static final String[] EYE_SPREADS = {"Default", "Wide", "Narrow"};

    /**
     * Builds e.g. trnightmare_water_union_eye_raise from the enum name lower-cased in the root
     * locale, so the key does not change with the system language.
     */
    private static String eyeKey(Element element, String what) {
        return "trnightmare_" + element.name().toLowerCase(java.util.Locale.ROOT) + "_union_eye_" + what;
    }

    /**
     * Each getter and setter pair shares the key from eyeKey. Absent keys read 0 (Default or
     * Centered), and stored values are reduced modulo three.
     */
    public static int eyeRaise(LivingEntity entity, Element element) { return get(entity, eyeKey(element, "raise"), 0, EYE_RAISES.length); }

    public static void setEyeRaise(LivingEntity entity, Element element, Integer value) { set(entity, eyeKey(element, "raise"), Math.floorMod(value, EYE_RAISES.length)); }

    public static int eyeSide(LivingEntity entity, Element element) { return get(entity, eyeKey(element, "side"), 0, EYE_SIDES.length); }

    public static void setEyeSide(LivingEntity entity, Element element, Integer value) { set(entity, eyeKey(element, "side"), Math.floorMod(value, EYE_SIDES.length)); }

    public static int eyeSpread(LivingEntity entity, Element element) { return get(entity, eyeKey(element, "spread"), 0, EYE_SPREADS.length); }

    public static void setEyeSpread(LivingEntity entity, Element element, Integer value) { set(entity, eyeKey(element, "spread"), Math.floorMod(value, EYE_SPREADS.length)); }

    public static int darkEye(LivingEntity entity) { return eye(entity, DARK_EYE_KEY); }

    public static int darkBody(LivingEntity entity) { return UnionColor.DARK_BODY.preset(entity); }

    public static int darkEyeColor(LivingEntity entity) { return UnionColor.DARK_EYE.preset(entity); }

    public static int windEye(LivingEntity entity) { return eye(entity, WIND_EYE_KEY); }

    /**
     * Inverts the stored stripes-off flag, so an absent key reads as stripes on.
     */
    public static boolean windStripes(LivingEntity entity) { return !data(entity).getBoolean(WIND_STRIPES_OFF_KEY); }

    public static int windCloak(LivingEntity entity) { return UnionColor.WIND_CLOAK.preset(entity); }

    public static int windStripeColor(LivingEntity entity) { return UnionColor.WIND_STRIPE.preset(entity); }

    public static int windEyeColor(LivingEntity entity) { return UnionColor.WIND_EYE.preset(entity); }

    public static int windBody(LivingEntity entity) { return get(entity, WIND_BODY_KEY, 0, WIND_BODIES.length); }

    public static int waterEye(LivingEntity entity) { return eye(entity, WATER_EYE_KEY); }

    public static int waterBody(LivingEntity entity) { return get(entity, WATER_BODY_KEY, 0, WATER_BODIES.length); }

    public static int waterColor(LivingEntity entity) { return UnionColor.WATER.preset(entity); }

    public static int fireEye(LivingEntity entity) { return eye(entity, FIRE_EYE_KEY); }

    public static int fireSkin(LivingEntity entity) { return UnionColor.FIRE_SKIN.preset(entity); }

    public static int fireTattoo(LivingEntity entity) { return UnionColor.FIRE_TATTOO.preset(entity); }

    public static int fireWraps(LivingEntity entity) { return UnionColor.FIRE_WRAPS.preset(entity); }

    /**
     * Defaults to 0, Pink.
     */
    public static int fireEyeColor(LivingEntity entity) { return get(entity, FIRE_EYE_COLOR_KEY, 0, FIRE_EYE_COLORS.length); }

    public static int spaceBody(LivingEntity entity) { return get(entity, SPACE_BODY_KEY, 0, SPACE_BODIES.length); }

    /**
     * Inverts the stored coat-off flag, so an absent key reads as coat on.
     */
    public static boolean spaceCoat(LivingEntity entity) { return !data(entity).getBoolean(SPACE_COAT_OFF_KEY); }

    public static int spaceFace(LivingEntity entity) { return get(entity, SPACE_FACE_KEY, 0, SPACE_FACES.length); }

    public static int spaceMouth(LivingEntity entity) { return get(entity, SPACE_MOUTH_KEY, 0, SPACE_MOUTHS.length); }

    public static int spaceEyes(LivingEntity entity) { return get(entity, SPACE_EYES_KEY, 0, SPACE_EYES.length); }

    /** The stored preset index, the auto value included. */
    private static int spaceColorRaw(LivingEntity entity) { return UnionColor.SPACE_BODY.preset(entity); }

    /** The colour the spirit actually wears: a custom colour, a preset, or the body's default. */
    public static int spaceColor(LivingEntity entity) {
        // A custom value is returned as-is; otherwise value is a preset index. With the fallback 7
        // this gives 4 (Cyan) for a hope body and 0 (Black) for a void body.
        int value = UnionColor.SPACE_BODY.value(entity);
        if (CosmeticColor.custom(value)) return value;
        // Values past the presets (the auto value included) follow the body.
        return value < SPACE_COLORS.length ? value
                : spaceBody(entity) == SPACE_HOPE ? 4 : 0;
    }

    public static int spaceEyeColor(LivingEntity entity) { return UnionColor.SPACE_EYE.preset(entity); }

    /** Whether a layer of the element's union is shown. */
    public static boolean layerShown(LivingEntity entity, Element element, int layer) {
        // An absent key reads as mask 0, so every layer shows until one is hidden; e.g. layer 3
        // tests bit value 8.
        return (data(entity).getInt(hiddenKey(element)) & (1 << layer)) == 0;
    }

    /**
     * null for any element without a union; setAllLayers then treats that element as having no
     * layers.
     */
    public static @Nullable String[] layersOf(Element element) {
        return switch (element) {
            case DARKNESS -> DARK_LAYERS;
            case WIND -> WIND_LAYERS;
            case WATER -> WATER_LAYERS;
            case FLAME -> FIRE_LAYERS;
            case SPACE -> SPACE_LAYERS;
            default -> null;
        };
    }

    private static String hiddenKey(Element element) {
        // Built from getNamespace, not from name() as in eyeKey.
        return "trnightmare_" + element.getNamespace() + "_union_hidden_layers";
    }

    public static void setLayer(LivingEntity entity, Element element, int layer, boolean visible) {
        // Clears the layer's bit to show it and sets it to hide, keeping other bits; e.g. hiding
        // layer 3 on an empty mask stores 8, and showing it again stores 0.
        int mask = data(entity).getInt(hiddenKey(element));
        mask = visible ? mask & ~(1 << layer) : mask | (1 << layer);
        set(entity, hiddenKey(element), mask);
    }

    // Hides every one of the element's own layers, or clears the mask to show them all
    // (which is also what a fresh store reads as).
    public static void setAllLayers(LivingEntity entity, Element element, boolean visible) {
        // Hiding sets the low layers.length bits; each element has its own mask key, so other
        // elements' masks are untouched.
        String[] layers = layersOf(element);
        set(entity, hiddenKey(element), visible || layers == null ? 0 : (1 << layers.length) - 1);
    }

    /** Whether a layer is shown, read from the hidden-layer mask of a packed value. */
    public static boolean shown(int packed, int layer) {
        // The unsigned shift stops a mask bit on bit 31 from pulling sign bits into the test.
        return ((packed >>> LAYER_SHIFT) & (1 << layer)) == 0;
    }

    /** Folds an entity's union state into one int; 0 when no element is given. */
    public static int pack(LivingEntity entity, @Nullable Element element) {
        if (element == null) return 0;
        // Keeps the low 20 stored mask bits and moves them to bits 12-31, clear of the style bits;
        // stored bits above 19 are dropped.
        int mask = (data(entity).getInt(hiddenKey(element)) & 0xFFFFF) << LAYER_SHIFT;
        return mask | packStyle(entity, element);
    }

    /** The union's own cosmetic fields, below the layer mask. */
    private static int packStyle(LivingEntity entity, Element element) {
        return switch (element) {
            // Eye 0-1, body bit 2, eye colour 3-4; e.g. 2x2 eye, red body, blue eyes gives 2 | 1
            // << 2 | 2 << 3 = 22.
            case DARKNESS -> darkEye(entity) | darkBody(entity) << 2 | darkEyeColor(entity) << 3;
            // Eye 0-1, stripes-off bit 2 (stripes on adds nothing), cloak 3-4, stripe colour 5-6,
            // eye colour 7-9, body bit 10.
            case WIND -> windEye(entity) | (windStripes(entity) ? 0 : 1) << 2 | windCloak(entity) << 3
                    | windStripeColor(entity) << 5 | windEyeColor(entity) << 7 | windBody(entity) << 10;
            // Eye 0-1, body 2-3, colour 4-6.
            case WATER -> waterEye(entity) | waterBody(entity) << 2 | waterColor(entity) << 4;
            // Eye 0-1, skin 2-4, tattoo 5-6, wraps 7-8, eye colour 9-11; these fill all twelve
            // style bits.
            case FLAME -> fireEye(entity) | fireSkin(entity) << 2 | fireTattoo(entity) << 5
                    | fireWraps(entity) << 7 | fireEyeColor(entity) << 9;
            // Body bit 0, coat bit 1, face at 2, mouth 3-4, eyes 5-6, color 7-9 (7 = follow body), eye paint 10-11.
            case SPACE -> spaceBody(entity) | (spaceCoat(entity) ? 0 : 1) << 1
                    | spaceFace(entity) << 2 | spaceMouth(entity) << 3 | spaceEyes(entity) << 5
                    | spaceColorRaw(entity) << 7 | spaceEyeColor(entity) << 10;
            // Any other element packs only its layer mask.
            default -> 0;
        };
    }

    /** Space packed fields, clamped to their option ranges. */
    public static int spaceBodyOf(int packed) { return packed & 1; }
    /**
     * Stored inverted, so a clear bit 1 means the coat is shown.
     */
    public static boolean spaceCoatOf(int packed) { return ((packed >> 1) & 1) == 0; }
    public static int spaceFaceOf(int packed) { return (packed >> 2) & 1; }
    /**
     * Two-bit fields with three options: the spare value 3 is clamped to 2 (Off).
     */
    public static int spaceMouthOf(int packed) { return Math.min(2, (packed >> 3) & 3); }
    public static int spaceEyesOf(int packed) { return Math.min(2, (packed >> 5) & 3); }
    /** The body colour preset; values past the presets (incl. the auto value) follow the body. */
    public static int spaceColorOf(int packed) {
        // Three bits allow 0-7; 5 to 7, the auto value 7 included, resolve from the body bit, e.g.
        // 7 with body 1 gives 4 (Cyan).
        int color = (packed >> 7) & 7;
        if (color >= SPACE_COLORS.length) {
            return spaceBodyOf(packed) == SPACE_HOPE ? 4 : 0;
        }
        return color;
    }
    /**
     * Two bits cover all four eye colours exactly, so no clamp is needed.
     */
    public static int spaceEyeColorOf(int packed) { return (packed >> 10) & 3; }

    /** Pixel footprint of an eye option. */
    public static int eyeWidth(int eye) { return eye == EYE_1X2 ? 1 : 2; }

    /**
     * EYE_1X2 is 1 wide and 2 tall, EYE_2X2 is 2 by 2, and EYE_2X1 is 2 wide and 1 tall; any other
     * code gets 2 by 2 from these two methods.
     */
    public static int eyeHeight(int eye) { return eye == EYE_2X1 ? 1 : 2; }

    /**
     * Anything but 2 or 3 becomes EYE_1X2, including 0 and negative values.
     */
    private static int validEye(int eye) {
        return eye == EYE_2X2 || eye == EYE_2X1 ? eye : EYE_1X2;
    }

    // packed accessors — read one union's cosmetic slice out of a packed value
    // (ignoring its hidden-layer mask bits).

    public static int darkEyeOf(int packed) { return eyeOf(packed); }

    /** The dark spirit body, 0 black / 1 red. */
    public static int darkBodyOf(int packed) { return (packed >> 2) & 1; }

    /** The dark body's eye colour, as a spirit-colour index (0 red, 1 black, 3 white, 4 blue). */
    public static int darkEyeSpiritColorOf(int packed) {
        // Bits 3-4 always index inside the four-entry table; e.g. bits 01 (Red) give spirit colour
        // 0.
        return DARK_EYE_TO_SPIRIT_EYE[(packed >> 3) & 3];
    }

    public static int windEyeOf(int packed) { return eyeOf(packed); }

    /**
     * Bit 2 holds stripes-off, so a clear bit means the stripes are on.
     */
    public static boolean windStripesOf(int packed) { return ((packed >> 2) & 1) == 0; }

    /**
     * Four cloaks fill two bits exactly, so no clamp is needed.
     */
    public static int windCloakOf(int packed) { return (packed >> 3) & 3; }

    public static int windStripeColorOf(int packed) { return (packed >> 5) & 3; }

    /** The wind pupil colour, as a spirit-colour index. */
    public static int windEyeSpiritColorOf(int packed) {
        // Three bits allow 0-7 but there are five colours; floorMod folds 5-7 to 0-2 before the
        // identity table.
        return WIND_EYE_TO_SPIRIT_EYE[Math.floorMod((packed >> 7) & 7, WIND_EYE_COLORS.length)];
    }

    /**
     * Bit 10, set only for the SpiritDive body.
     */
    public static int windBodyOf(int packed) { return (packed >> 10) & 1; }

    public static int waterEyeOf(int packed) { return eyeOf(packed); }

    /**
     * The spare two-bit value 3 is clamped to 2.
     */
    public static int waterBodyOf(int packed) { return Math.min(2, (packed >> 2) & 3); }

    /**
     * Three bits reduced modulo five colours; e.g. 6 reads as 1.
     */
    public static int waterColorOf(int packed) { return Math.floorMod((packed >> 4) & 7, WATER_COLORS.length); }

    public static int fireEyeOf(int packed) { return eyeOf(packed); }

    /**
     * Same folding as waterColorOf: three bits reduced modulo five skins.
     */
    public static int fireSkinOf(int packed) { return Math.floorMod((packed >> 2) & 7, FIRE_SKINS.length); }

    /**
     * Four tattoos fill two bits exactly, so the raw field is returned.
     */
    public static int fireTattooOf(int packed) { return (packed >> 5) & 3; }

    /**
     * Three wraps in two bits; the spare value 3 wraps to 0.
     */
    public static int fireWrapsOf(int packed) { return Math.floorMod((packed >> 7) & 3, FIRE_WRAPS.length); }

    /**
     * Bits 9-11 reduced modulo five colours, so 5-7 read as 0-2.
     */
    public static int fireEyeColorOf(int packed) { return Math.floorMod((packed >> 9) & 7, FIRE_EYE_COLORS.length); }

    /**
     * Every union keeps its eye shape in bits 0-1; a 0 there becomes EYE_1X2.
     */
    public static int eyeOf(int packed) { return validEye(packed & 3); }
}
