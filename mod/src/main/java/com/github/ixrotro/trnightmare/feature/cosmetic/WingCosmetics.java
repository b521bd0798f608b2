package com.github.ixrotro.trnightmare.feature.cosmetic;

import com.github.ixrotro.trnightmare.feature.cosmetic.race.AnalyzedRaces;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceFamilies;
import com.github.ixrotro.trnightmare.race.DemonClan;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Per-clan wing cosmetics for the Goddess, Fairy and Demon clans. Each clan has
 * its own style list plus color(s); all choices persist on the entity.
 *
 * <ul>
 *   <li><b>Goddess</b> — {@code style} = wing shape, {@code color} = wing tint,
 *       {@code hip} = extra hip wings.
 *   <li><b>Fairy</b> — {@code style} = wing shape, {@code color} = wing,
 *       {@code accent} = trim ("None" = all one color).
 *   <li><b>Demon</b> — {@code style} = wing cut, {@code color} = wing,
 *       {@code mark} = sigil, {@code side} = which side it sits on, plus horns,
 *       markings, form, dress and shadow limbs, with an optional separate
 *       assault set.
 * </ul>
 */
public final class WingCosmetics {
    private WingCosmetics() {}

    /**
     * The ids must stay in 0..3 because clanOf keeps only two bits, and they must match the
     * CLAN_LOOKS order used for the look mask.
     */
    public static final int CLAN_NONE = 0;
    public static final int CLAN_GODDESS = 1;
    public static final int CLAN_FAIRY = 2;
    public static final int CLAN_DEMON = 3;

    /** Goddess wing styles. */
    public static final String[] GODDESS_STYLES = {"Feathered", "Crescent", "Archangel", "Seraph"};
    /** Goddess hip wings. */
    public static final String[] GODDESS_HIP = {"None", "Spread", "Arched", "Crescent", "Twin"};

    /** Goddess wing color presets. */
    public static final String[] GODDESS_COLORS = {"White", "Ivory", "Gold", "Silver", "Azure", "Rose", "Obsidian", "Crimson"};

    /** Fairy wing shapes. */
    public static final String[] FAIRY_STYLES = {"Sprite", "King", "Radiant", "Prism", "Monarch"};
    /** Fairy base tints. */
    public static final String[] FAIRY_COLORS = {"Clear", "Lavender", "Pink", "Mint", "Lemon", "Amber", "Azure", "Violet"};
    /** Fairy trim accents; the last is "None". */
    public static final String[] FAIRY_ACCENTS = {"Clear", "Lavender", "Pink", "Mint", "Lemon", "Amber", "Azure", "Violet", "None"};

    /** Demon wing cuts. */
    public static final String[] DEMON_STYLES =
            {"Darkness", "Tendril", "Royal", "Bat", "Tattered", "Shroud", "Feathered"};
    /**
     * This must equal the index of "Feathered" in DEMON_STYLES.
     */
    public static final int DEMON_STYLE_FEATHERED = 6;
    /** Demon wing color presets. */
    public static final String[] DEMON_COLORS = {"Black", "Crimson", "Violet", "Abyss", "Ash"};
    /** Demon sigils. */
    public static final String[] DEMON_MARKS = {"None", "Swirl", "Fang", "Crown", "Royal", "Kingly", "Sun"};

    /** Demon body forms offered by the picker; "Auto" follows the clan tier. */
    public static final String[] DEMON_FORMS =
            {"Auto", "Humanoid", "RedDemon", "GrayDemon"};

    // Resolved forms (the stored form index minus one).
    public static final int FORM_HUMANOID = 0;
    /**
     * Resolved forms must fit the two bits at 26-27.
     */
    public static final int FORM_RED = 1;
    public static final int FORM_GRAY = 2;

    /** Demon dresses. */
    public static final String[] DEMON_DRESSES =
            {"None", "Tattered", "Bound", "Cloak", "Trusting Darkness"};

    /** Shadow limbs: which arms/legs are shadowed, and their shapes. */
    public static final String[] DEMON_SHADOW_LIMBS = {"None", "Right", "Left", "Both"};
    public static final String[] DEMON_SHADOW_ARM_SHAPES = {"Fitted", "Giant Claw"};
    public static final String[] DEMON_SHADOW_LEG_SHAPES = {"Knee Down", "Full Leg"};

    /** Assault look setup: the same cosmetics always, or a separate set. */
    public static final String[] DEMON_ASSAULT_SETUPS = {"Same as Normal", "Separate"};

    /** When the demon markings show: Auto, always, only while fighting, or never. */
    public static final String[] DEMON_MARK_MODES = {"Auto", "Always", "Combat", "Off"};
    /**
     * These are indices into DEMON_MARK_MODES and must follow its order.
     */
    private static final int MARKS_AUTO = 0;
    private static final int MARKS_ALWAYS = 1;
    private static final int MARKS_COMBAT = 2;
    public static final int MARKS_OFF = 3;
    /** Combat window in ticks after the last hit dealt or taken. */
    private static final int COMBAT_TICKS = 8 * 20;

    /** Index of the "None" fairy accent. */
    public static final int ACCENT_NONE = 8;

    /** Show mode: Always / Flying only / Off. */
    public static final String[] SHOW_MODES = {"Always", "Flying", "Off"};
    /**
     * These are indices into SHOW_MODES. Every mode fits the two bits at 13-14.
     */
    public static final int SHOW_ALWAYS = 0;
    public static final int SHOW_FLYING = 1;
    public static final int SHOW_OFF = 2;

    /** Clan look a chimera may wear instead of its natural one. */
    public static final String[] CLAN_LOOKS =
            {"None", "Goddess", "Fairy", "Demon"};

    /** Demon marking coverage. */
    public static final String[] DEMON_MARKINGS =
            {"Sigil", "Commandment", "Full"};

    // Persistent-data keys.
    private static final String GODDESS_STYLE_KEY = "trnightmare_goddess_wing_style";
    private static final String GODDESS_COLOR_KEY = "trnightmare_goddess_wing_color";

    private static final String GODDESS_GLOW_KEY = "trnightmare_goddess_wing_glow";
    private static final String GODDESS_HIP_KEY = "trnightmare_goddess_hip_wings";


    private static final String FAIRY_STYLE_KEY = "trnightmare_fairy_wing_style";
    private static final String FAIRY_COLOR_KEY = "trnightmare_fairy_wing_color";
    private static final String FAIRY_ACCENT_KEY = "trnightmare_fairy_wing_accent";
    private static final String FAIRY_GLOW_KEY = "trnightmare_fairy_wing_glow";

    private static final String DEMON_STYLE_KEY = "trnightmare_demon_wing_style";
    private static final String DEMON_COLOR_KEY = "trnightmare_demon_wing_color";
    private static final String DEMON_GLOW_KEY = "trnightmare_demon_wing_glow";
    private static final String DEMON_MARK_KEY = "trnightmare_demon_mark";
    private static final String DEMON_SIDE_KEY = "trnightmare_demon_mark_side";
    private static final String DEMON_MARK_SIZE_KEY = "trnightmare_demon_mark_size";
    private static final String DEMON_MARK_HEIGHT_KEY = "trnightmare_demon_mark_height";
    private static final String DEMON_MARK_OFFSET_KEY = "trnightmare_demon_mark_offset";
    private static final String DEMON_HORNS_KEY = "trnightmare_demon_horns";
    private static final String DEMON_MARKINGS_KEY = "trnightmare_demon_markings";
    private static final String DEMON_MARK_MODE_KEY = "trnightmare_demon_mark_mode";
    private static final String DEMON_FORM_KEY = "trnightmare_demon_form";
    private static final String DEMON_SHADOW_ARMS_KEY = "trnightmare_demon_shadow_arms";
    private static final String DEMON_SHADOW_CLAW_KEY = "trnightmare_demon_shadow_claw";
    private static final String DEMON_SHADOW_LEGS_KEY = "trnightmare_demon_shadow_legs";
    private static final String DEMON_SHADOW_VEINS_KEY = "trnightmare_demon_shadow_veins";
    private static final String DEMON_DRESS_KEY = "trnightmare_demon_dress";
    private static final String DEMON_SHADOW_LEG_SHAPE_KEY = "trnightmare_demon_shadow_leg_shape";
    private static final String DEMON_WING_PLACEMENT_KEY = "trnightmare_demon_wing_placement";
    private static final String DEMON_ASSAULT_KEY = "trnightmare_demon_assault_setup";
    /**
     * Sizes index DEMON_MARK_SCALES one-to-one, and the four sizes fit the two bits at 6-7 of the
     * extras.
     */
    public static final String[] DEMON_MARK_SIZES = {"Full", "Large", "Medium", "Small"};
    /** Render scale per mark size. */
    private static final float[] DEMON_MARK_SCALES =
            {1.0f, 0.8f, 0.65f, 0.5f};

    /** First royal mark; royal marks show only on royal demons. */
    public static final int MARK_ROYAL = 4;

    /** The Sun mark (ends the royal range). */
    public static final int MARK_SUN = 6;
    /**
     * Only Royal (4) and Kingly (5) are royal; Sun (6) is excluded by the upper bound.
     */
    public static boolean royalMark(int mark) {
        return mark >= MARK_ROYAL && mark < MARK_SUN;
    }

    /** Horizontal mark offset steps from Center toward either side. */
    public static final String[] DEMON_MARK_OFFSETS =
            {"Left 3", "Left 2", "Left 1", "Center",
             "Right 1", "Right 2", "Right 3"};
    /**
     * Index 3 is "Center" and maps to offset 0.
     */
    private static final int MARK_OFFSET_CENTER = 3;

    /** Vertical mark offset steps around Normal. */
    public static final String[] DEMON_MARK_HEIGHTS =
            {"Up 2", "Up 1", "Normal", "Down 1", "Down 2", "Down 3", "Down 4"};
    /**
     * Index 2 is "Normal" and maps to height 0.
     */
    private static final int MARK_HEIGHT_NORMAL = 2;

    /** Which side the mark sits on (right by default). */
    public static final String[] DEMON_SIDES = {"Right", "Left"};

    /** Demon horn shapes. */
    public static final String[] DEMON_HORNS =
            {"None", "Ram", "Spire", "Crown", "Bull", "Curl", "Antler", "Concubine"};

    // Demon assault set: each demon key has an "_assault" sibling; editing it
    // previews the assault look until a game-time deadline.
    private static final String ASSAULT_SUFFIX = "_assault";
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private static final int ASSAULT_PREVIEW_TICKS = 200;
    /**
     * Deadlines are game-time ticks keyed by player UUID. Only Player entities are ever added, and
     * the map is shared by every caller in the process.
     */
    private static final Map<UUID, Long> ASSAULT_PREVIEW = new HashMap<>();

    private static final String SHOW_KEY = "trnightmare_wing_show";
    private static final String CLAN_LOOK_KEY = "trnightmare_chimera_clan";

    /**
     * These must match the preset fallbacks used for fairies in pack().
     */
    private static final int FAIRY_COLOR_DEFAULT = 1; // lavender
    private static final int FAIRY_ACCENT_DEFAULT = 2; // pink trim

    private static CompoundTag data(LivingEntity entity) {
        return entity.getData(NightmareAttachments.PERSISTENT_DATA);
    }

    private static int get(LivingEntity e, String key, int fallback, int count) {
        CompoundTag t = data(e);
        // Stored values are wrapped into 0..count-1, so an out-of-range save still gives a valid
        // index: 9 with count 7 gives 2, and -1 gives 6. Count must be positive, because floorMod
        // throws on zero.
        return t.contains(key) ? Math.floorMod(t.getInt(key), count) : fallback;
    }

    private static void set(LivingEntity e, String key, int value) {
        CompoundTag t = data(e);
        t.putInt(key, value);
        // Each write puts the tag back through setData, so the change is stored on the attachment.
        e.setData(NightmareAttachments.PERSISTENT_DATA, t);
    }

    /* Goddess */
    public static void setGoddessStyle(LivingEntity e, int i) { set(e, GODDESS_STYLE_KEY, Math.floorMod(i, GODDESS_STYLES.length)); }
    public static void setGoddessColor(LivingEntity e, int i) { setColor(e, GODDESS_COLOR_KEY, i, GODDESS_COLORS.length); }
    /** Store a wing color through CosmeticColor (a preset index or a custom value). */
    private static void setColor(LivingEntity e, String key, int i, int presets) {
        CompoundTag t = data(e);
        CosmeticColor.write(t, key, i, presets);
        e.setData(NightmareAttachments.PERSISTENT_DATA, t);
    }
    private static int color(LivingEntity e, String key, int fallback, int presets) {
        return CosmeticColor.read(data(e), key, fallback, presets);
    }
    public static void setGoddessGlow(LivingEntity e, boolean on) { set(e, GODDESS_GLOW_KEY, on ? 1 : 0); }
    /** Goddess hip-wing variant index. */
    public static int goddessHip(LivingEntity e) { return get(e, GODDESS_HIP_KEY, 0, GODDESS_HIP.length); }
    public static void setGoddessHip(LivingEntity e, int i) { set(e, GODDESS_HIP_KEY, Math.floorMod(i, GODDESS_HIP.length)); }

    /* Fairy */
    public static void setFairyStyle(LivingEntity e, int i) { set(e, FAIRY_STYLE_KEY, Math.floorMod(i, FAIRY_STYLES.length)); }
    public static void setFairyColor(LivingEntity e, int i) { setColor(e, FAIRY_COLOR_KEY, i, FAIRY_COLORS.length); }
    public static void setFairyAccent(LivingEntity e, int i) { setColor(e, FAIRY_ACCENT_KEY, i, FAIRY_ACCENTS.length); }
    public static void setFairyGlow(LivingEntity e, boolean on) { set(e, FAIRY_GLOW_KEY, on ? 1 : 0); }
    /** Fairy glow defaults on. */
    public static boolean fairyGlow(LivingEntity e) { return get(e, FAIRY_GLOW_KEY, 1, 2) == 1; }

    public static void setShow(LivingEntity e, int i) { set(e, SHOW_KEY, Math.floorMod(i, SHOW_MODES.length)); }

    /** The persisted clan look (0 = the race's natural look). */
    public static int clanLook(LivingEntity e) { return get(e, CLAN_LOOK_KEY, 0, CLAN_LOOKS.length); }
    public static void setClanLook(LivingEntity e, int i) { set(e, CLAN_LOOK_KEY, Math.floorMod(i, CLAN_LOOKS.length)); }

    /** True when the entity's race family unlocks every cosmetic. */
    public static boolean chimera(LivingEntity e) {
        java.util.Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(e).getRace();
        return race.isPresent() && RaceFamilies.allCosmetics(race.get());
    }

    /** Demon keys: one global set plus an "_assault" sibling per demon key
     *  (see {@link #assaultLook}). */
    private static String demonKey(String key, boolean assault) {
        return assault ? key + ASSAULT_SUFFIX : key;
    }

    private static int demonGet(LivingEntity e, String key, int fallback, int count, boolean assault) {
        // An assault-specific value wins only once one is saved — until
        // then the assault look falls back to the global choices.
        if (assault && data(e).contains(key + "_assault"))
            return get(e, key + "_assault", fallback, count);
        return get(e, key, fallback, count);
    }

    private static void demonSet(LivingEntity e, String key, int value, int count, boolean assault) {
        set(e, demonKey(key, assault), Math.floorMod(value, count));
        // Editing the assault set previews the assault look for a while;
        // editing the global set ends the preview.
        if (assault && e instanceof Player p)
            ASSAULT_PREVIEW.put(p.getUUID(), p.level().getGameTime() + ASSAULT_PREVIEW_TICKS);
        else if (e instanceof Player p)
            ASSAULT_PREVIEW.remove(p.getUUID());
    }

    /** The assault setup: same cosmetics always, or a separate set. */
    public static int assaultSetup(LivingEntity e) {
        return get(e, DEMON_ASSAULT_KEY, 0, DEMON_ASSAULT_SETUPS.length);
    }

    public static void setAssaultSetup(LivingEntity e, int i) {
        set(e, DEMON_ASSAULT_KEY, Math.floorMod(i, DEMON_ASSAULT_SETUPS.length));
        // Changing the setup previews the assault look.
        if (e instanceof Player p) ASSAULT_PREVIEW.put(p.getUUID(),
                p.level().getGameTime() + ASSAULT_PREVIEW_TICKS);
    }

    public static void setDemonStyle(LivingEntity e, int i) { setDemonStyle(e, i, false); }
    public static void setDemonStyle(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_STYLE_KEY, i, DEMON_STYLES.length, a); }
    public static void setDemonWingPlacement(LivingEntity e, int i) { setDemonWingPlacement(e, i, false); }
    public static void setDemonWingPlacement(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_WING_PLACEMENT_KEY, i, DEMON_WING_PLACEMENTS.length, a); }
    public static int demonWingPlacement(LivingEntity e) { return demonWingPlacement(e, false); }
    public static int demonWingPlacement(LivingEntity e, boolean a) { return demonGet(e, DEMON_WING_PLACEMENT_KEY, 0, DEMON_WING_PLACEMENTS.length, a); }

    /** Accessors over the demon extras int built by {@link #colors}. */
    public static int dressOf(int extra) { return extra & 0xF; }
    public static float markScaleOf(int extra) {
        // Two bits index the four scales, so "Medium" (2) renders at 0.65.
        return DEMON_MARK_SCALES[(extra >> 6) & 3];
    }
    /** Mark height centered on 0 (index 2 = "Normal"). */
    public static int markHeightOf(int extra) {
        // Example: "Down 3" is index 5 and gives 3, while "Up 2" is index 0 and gives -2.
        return ((extra >> 8) & 7) - MARK_HEIGHT_NORMAL;
    }
    /** Mark offset centered on 0 (index 3 = "Center"); positive is toward the left. */
    public static int markOffsetOf(int extra) {
        // Example: "Left 2" (index 1) gives 2, and "Right 3" (index 6) gives -3.
        return MARK_OFFSET_CENTER - ((extra >> 11) & 7);
    }
    public static float wingPlacementY(int extra) {
        // Placement offsets are added to the Back baseline. For example, Hips adds 7.5 in Y, 2.5
        // in Z and 26 degrees of tilt.
        return WING_PLACEMENT_Y[(extra >> 4) & 3];
    }
    public static float wingPlacementZ(int extra) {
        return WING_PLACEMENT_Z[(extra >> 4) & 3];
    }
    public static float wingPlacementTilt(int extra) {
        return WING_PLACEMENT_TILT[(extra >> 4) & 3];
    }

    /** Set a demon wing color; an assault edit previews the assault look,
     *  a global edit ends the preview. */
    public static void setDemonColor(LivingEntity e, int i) { setDemonColor(e, i, false); }
    public static void setDemonColor(LivingEntity e, int i, boolean assault) {
        // Colors go through CosmeticColor rather than demonSet, so the preview handling is
        // repeated here.
        setColor(e, demonKey(DEMON_COLOR_KEY, assault), i, DEMON_COLORS.length);
        if (assault && e instanceof Player p)
            ASSAULT_PREVIEW.put(p.getUUID(), p.level().getGameTime() + ASSAULT_PREVIEW_TICKS);
        else if (e instanceof Player p)
            ASSAULT_PREVIEW.remove(p.getUUID());
    }

    /** Turn a demon's glow on/off. */
    public static void setDemonGlow(LivingEntity e, boolean on) { setDemonGlow(e, on, false); }
    public static void setDemonGlow(LivingEntity e, boolean on, boolean a) {
        demonSet(e, DEMON_GLOW_KEY, on ? 1 : 0, 2, a);
    }

    public static void setDemonMark(LivingEntity e, int i) { setDemonMark(e, i, false); }
    public static void setDemonMark(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_MARK_KEY, i, DEMON_MARKS.length, a); }
    public static void setDemonMarkSize(LivingEntity e, int i) { setDemonMarkSize(e, i, false); }
    public static void setDemonMarkSize(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_MARK_SIZE_KEY, i, DEMON_MARK_SIZES.length, a); }
    public static void setDemonMarkHeight(LivingEntity e, int i) { setDemonMarkHeight(e, i, false); }
    public static void setDemonMarkHeight(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_MARK_HEIGHT_KEY, i, DEMON_MARK_HEIGHTS.length, a); }
    public static void setDemonMarkOffset(LivingEntity e, int i) { setDemonMarkOffset(e, i, false); }
    public static void setDemonMarkOffset(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_MARK_OFFSET_KEY, i, DEMON_MARK_OFFSETS.length, a); }

    public static void setDemonSide(LivingEntity e, int i) { setDemonSide(e, i, false); }
    public static void setDemonSide(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_SIDE_KEY, i, DEMON_SIDES.length, a); }

    public static void setDemonHorns(LivingEntity e, int i) { setDemonHorns(e, i, false); }
    public static void setDemonHorns(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_HORNS_KEY, i, DEMON_HORNS.length, a); }
    public static void setDemonMarkings(LivingEntity e, int i) { setDemonMarkings(e, i, false); }
    public static void setDemonMarkings(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_MARKINGS_KEY, i, DEMON_MARKINGS.length, a); }
    public static void setDemonMarkMode(LivingEntity e, int i) { setDemonMarkMode(e, i, false); }
    public static void setDemonMarkMode(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_MARK_MODE_KEY, i, DEMON_MARK_MODES.length, a); }
    public static void setDemonForm(LivingEntity e, int i) { setDemonForm(e, i, false); }
    public static void setDemonForm(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_FORM_KEY, i, DEMON_FORMS.length, a); }
    public static void setShadowArms(LivingEntity e, int i) { setShadowArms(e, i, false); }
    public static void setShadowArms(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_SHADOW_ARMS_KEY, i, DEMON_SHADOW_LIMBS.length, a); }
    public static void setShadowClaw(LivingEntity e, int i) { setShadowClaw(e, i, false); }
    public static void setShadowClaw(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_SHADOW_CLAW_KEY, i, DEMON_SHADOW_ARM_SHAPES.length, a); }
    public static void setShadowLegs(LivingEntity e, int i) { setShadowLegs(e, i, false); }
    public static void setShadowLegs(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_SHADOW_LEGS_KEY, i, DEMON_SHADOW_LIMBS.length, a); }
    public static void setShadowLegShape(LivingEntity e, int i) { setShadowLegShape(e, i, false); }
    public static void setShadowLegShape(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_SHADOW_LEG_SHAPE_KEY, i, DEMON_SHADOW_LEG_SHAPES.length, a); }
    public static void setShadowVeins(LivingEntity e, boolean on) { setShadowVeins(e, on, false); }
    public static void setShadowVeins(LivingEntity e, boolean on, boolean a) { demonSet(e, DEMON_SHADOW_VEINS_KEY, on ? 1 : 0, 2, a); }
    public static void setDemonDress(LivingEntity e, int i) { setDemonDress(e, i, false); }
    public static void setDemonDress(LivingEntity e, int i, boolean a) { demonSet(e, DEMON_DRESS_KEY, i, DEMON_DRESSES.length, a); }
    public static int demonDress(LivingEntity e) { return demonDress(e, false); }
    public static int demonDress(LivingEntity e, boolean a) { return demonGet(e, DEMON_DRESS_KEY, 0, DEMON_DRESSES.length, a); }
    public static int shadowArms(LivingEntity e) { return shadowArms(e, false); }
    public static int shadowArms(LivingEntity e, boolean a) { return demonGet(e, DEMON_SHADOW_ARMS_KEY, 0, DEMON_SHADOW_LIMBS.length, a); }
    public static int shadowClaw(LivingEntity e) { return shadowClaw(e, false); }
    public static int shadowClaw(LivingEntity e, boolean a) { return demonGet(e, DEMON_SHADOW_CLAW_KEY, 0, DEMON_SHADOW_ARM_SHAPES.length, a); }
    public static int shadowLegs(LivingEntity e) { return shadowLegs(e, false); }
    public static int shadowLegs(LivingEntity e, boolean a) { return demonGet(e, DEMON_SHADOW_LEGS_KEY, 0, DEMON_SHADOW_LIMBS.length, a); }
    public static int shadowLegShape(LivingEntity e) { return shadowLegShape(e, false); }
    public static int shadowLegShape(LivingEntity e, boolean a) { return demonGet(e, DEMON_SHADOW_LEG_SHAPE_KEY, 0, DEMON_SHADOW_LEG_SHAPES.length, a); }
    public static boolean shadowVeins(LivingEntity e) { return shadowVeins(e, false); }
    public static boolean shadowVeins(LivingEntity e, boolean a) { return demonGet(e, DEMON_SHADOW_VEINS_KEY, 1, 2, a) == 1; }


    /* Goddess reads — default white, glow off. */
    public static int goddessStyle(LivingEntity e) { return get(e, GODDESS_STYLE_KEY, 0, GODDESS_STYLES.length); }
    public static int goddessColor(LivingEntity e) { return color(e, GODDESS_COLOR_KEY, 0, GODDESS_COLORS.length); }
    public static boolean goddessGlow(LivingEntity e) { return get(e, GODDESS_GLOW_KEY, 0, 2) == 1; }

    /* Fairy reads — defaults: lavender wing, pink trim, glow on. */
    public static int fairyStyle(LivingEntity e) { return get(e, FAIRY_STYLE_KEY, 0, FAIRY_STYLES.length); }
    public static int fairyColor(LivingEntity e) { return color(e, FAIRY_COLOR_KEY, FAIRY_COLOR_DEFAULT, FAIRY_COLORS.length); }
    public static int fairyAccent(LivingEntity e) { return color(e, FAIRY_ACCENT_KEY, FAIRY_ACCENT_DEFAULT, FAIRY_ACCENTS.length); }
    public static int show(LivingEntity e) { return get(e, SHOW_KEY, 0, SHOW_MODES.length); }

    /* Demon reads — defaults: style 0 Darkness, color 0 Black, glow on. */
    public static int demonStyle(LivingEntity e) { return demonStyle(e, false); }
    public static int demonStyle(LivingEntity e, boolean a) {
        return demonGet(e, DEMON_STYLE_KEY, 0, DEMON_STYLES.length, a);
    }
    public static int demonColor(LivingEntity e) { return demonColor(e, false); }
    public static int demonColor(LivingEntity e, boolean a) {
        // An assault color wins only once one is saved.
        if (a && data(e).contains(DEMON_COLOR_KEY + "_assault"))
            return color(e, DEMON_COLOR_KEY + "_assault", 0, DEMON_COLORS.length);
        return color(e, DEMON_COLOR_KEY, 0, DEMON_COLORS.length);
    }

    /** {wing color, second value}: custom colors or 0 for presets. For demons
     *  the second value packs dress, wing placement and mark size/height/offset. */
    public static int[] colors(Player p) {
        // Custom colors travel here because the packed int only has three bits for a color preset.
        // A preset sends 0 in its slot.
        return switch (clan(p)) {
            case CLAN_GODDESS -> new int[]{
                    CosmeticColor.customOrZero(goddessColor(p)), 0};
            case CLAN_FAIRY -> new int[]{
                    CosmeticColor.customOrZero(fairyColor(p)),
                    CosmeticColor.customOrZero(fairyAccent(p))};
            case CLAN_DEMON -> {
                // The assault choice is made once, so the color and every extra come from the same
                // set.
                boolean a = assaultLook(p);
                // Extras layout: bits 0-3 dress, 4-5 wing placement, 6-7 mark size, 8-10 mark
                // height, 11-13 mark offset. For example, dress 2, Hips (3), Small (3), Down 1 (3)
                // and Right 1 (4) give 2 | 48 | 192 | 768 | 8192 = 9202.
                yield new int[]{
                        CosmeticColor.customOrZero(demonColor(p, a)),
                        demonDress(p, a)
                                | (demonWingPlacement(p, a) << 4)
                                | (demonMarkSize(p, a) << 6)
                                | (demonMarkHeight(p, a) << 8)
                                | (demonMarkOffset(p, a) << 11)};
            }
            // No clan sends two zeros.
            default -> new int[2];
        };
    }

    public static boolean demonGlow(LivingEntity e) { return demonGlow(e, false); }
    public static boolean demonGlow(LivingEntity e, boolean a) {
        // Unset reads as on.
        return demonGet(e, DEMON_GLOW_KEY, 1, 2, a) == 1;
    }
    public static int demonMark(LivingEntity e) { return demonMark(e, false); }
    public static int demonMark(LivingEntity e, boolean a) {
        boolean royalBody = DemonClan.isRoyal(e);
        // With no saved mark, royal bodies start on Royal (4) and others on Swirl (1).
        int m = demonGet(e, DEMON_MARK_KEY, royalBody ? MARK_ROYAL : 1,
                DEMON_MARKS.length, a);
        // Royal marks fall back to Swirl on non-royal demons.
        return royalMark(m) && !royalBody ? 1 : m;
    }
    public static int demonMarkSize(LivingEntity e) { return demonMarkSize(e, false); }
    public static int demonMarkSize(LivingEntity e, boolean a) {
        // Full is the default.
        return demonGet(e, DEMON_MARK_SIZE_KEY, 0, DEMON_MARK_SIZES.length, a);
    }
    public static int demonMarkHeight(LivingEntity e) { return demonMarkHeight(e, false); }
    public static int demonMarkHeight(LivingEntity e, boolean a) {
        // Normal is the default.
        return demonGet(e, DEMON_MARK_HEIGHT_KEY, 2, DEMON_MARK_HEIGHTS.length, a);
    }
    public static int demonMarkOffset(LivingEntity e) { return demonMarkOffset(e, false); }
    public static int demonMarkOffset(LivingEntity e, boolean a) {
        return demonGet(e, DEMON_MARK_OFFSET_KEY, MARK_OFFSET_CENTER,
                DEMON_MARK_OFFSETS.length, a);
    }
    public static int demonSide(LivingEntity e) { return demonSide(e, false); }
    public static int demonSide(LivingEntity e, boolean a) { return demonGet(e, DEMON_SIDE_KEY, 0, DEMON_SIDES.length, a); }
    public static int demonHorns(LivingEntity e) { return demonHorns(e, false); }
    public static int demonHorns(LivingEntity e, boolean a) { return demonGet(e, DEMON_HORNS_KEY, 0, DEMON_HORNS.length, a); }
    public static int demonMarkings(LivingEntity e) { return demonMarkings(e, false); }

    public static int demonMarkings(LivingEntity e, boolean a) {
        // With no saved value, markings default to index 1, "Commandment".
        return demonGet(e, DEMON_MARKINGS_KEY, 1, DEMON_MARKINGS.length, a);
    }

    public static int demonMarkMode(LivingEntity e) { return demonMarkMode(e, false); }
    public static int demonMarkMode(LivingEntity e, boolean a) { return demonGet(e, DEMON_MARK_MODE_KEY, MARKS_AUTO, DEMON_MARK_MODES.length, a); }
    public static int demonForm(LivingEntity e) { return demonForm(e, false); }
    public static int demonForm(LivingEntity e, boolean a) { return demonGet(e, DEMON_FORM_KEY, 0, DEMON_FORMS.length, a); }

    /** The stored form as a FORM_* value; Auto follows the demon clan tier. */
    private static int resolveForm(Player p, boolean a) {
        int form = demonForm(p, a);
        // Auto (0): tier 0 gives the red form, tier 1 the gray form, and any other tier humanoid.
        if (form == 0) {
            int tier = DemonClan.tier(p);
            return tier == 0 ? FORM_RED : tier == 1 ? FORM_GRAY : FORM_HUMANOID;
        }
        // Stored picker indices are one above FORM_*, so Humanoid 1 becomes 0, RedDemon 2 becomes
        // 1, and GrayDemon 3 becomes 2.
        return form - 1;
    }

    /** Whether the markings show now. Auto means combat-only for princes and
     *  always for everyone else. */
    private static boolean marksShown(Player p, boolean prince, boolean a) {
        int mode = demonMarkMode(p, a);
        // Auto becomes combat-only for princes and always-on for others. Off (3) and any other
        // mode end up false.
        if (mode == MARKS_AUTO) mode = prince ? MARKS_COMBAT : MARKS_ALWAYS;
        if (mode == MARKS_ALWAYS) return true;
        if (mode != MARKS_COMBAT) return false;
        // A timestamp of 0 counts as no hit yet. Example: hurt at tick 1000 keeps the markings
        // visible through tick 1159.
        int hurt = p.getLastHurtByMobTimestamp();
        int hit = p.getLastHurtMobTimestamp();
        return hurt > 0 && p.tickCount - hurt < COMBAT_TICKS
                || hit > 0 && p.tickCount - hit < COMBAT_TICKS;
    }

    /** Whether the entity presents its assault look: a "Separate" setup and
     *  either the Assault Mode effect or a running edit preview. */
    public static boolean assaultLook(LivingEntity p) {
        // A "Same as Normal" setup turns off the assault look entirely, even under the Assault
        // Mode effect or during a running preview.
        if (assaultSetup(p) == 0) return false;
        if (p.hasEffect(NightmareMobEffects.ASSAULT_MODE))
            return true;
        Long until = ASSAULT_PREVIEW.get(p.getUUID());
        if (until == null) return false;
        // Expired previews are removed only here or by a global edit. The deadline tick itself
        // still counts as previewing, because the test is strictly less-than.
        if (until < p.level().getGameTime()) {
            ASSAULT_PREVIEW.remove(p.getUUID());
            return false;
        }
        return true;
    }

    /** Where the demon wings mount; offsets per placement from the Back baseline. */
    public static final String[] DEMON_WING_PLACEMENTS = {"Back", "Shoulders", "Lower Back", "Hips"};
    public static final float WING_ROOT_Y = 3.0f;
    /**
     * These three arrays run parallel to DEMON_WING_PLACEMENTS, so all four must keep the same
     * length and order.
     */
    private static final float[] WING_PLACEMENT_Y = {0f, -2f, 4.5f, 7.5f};
    private static final float[] WING_PLACEMENT_Z = {0f, 0f, 1.5f, 2.5f};
    private static final float[] WING_PLACEMENT_TILT = {0f, 0f, 14f, 26f};

    public static final float WING_ROOT_Z = 2.5f;

    /** The clan whose look the entity wears: its chosen look if available,
     *  else its race's natural clan. */
    public static int clan(LivingEntity entity) {
        java.util.Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(entity).getRace();
        if (race.isEmpty()) return CLAN_NONE;
        int natural = naturalClan(race.get());
        int look = clanLook(entity);
        // The stored look is honoured only while its bit is in the available mask (bit i is 1 <<
        // i, so CLAN_* must match the CLAN_LOOKS order). A look that becomes unavailable falls
        // back to the natural clan without being erased, so it comes back once it is available
        // again.
        if (look == CLAN_NONE || (clanLooks(entity, race.get()) & (1 << look)) == 0)
            return natural;
        return look;
    }

    /** The race's own clan, ignoring the chosen look. */
    public static int naturalClan(LivingEntity entity) {
        // An entity with no race reads as CLAN_NONE.
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(WingCosmetics::naturalClan).orElse(CLAN_NONE);
    }

    /** Bit mask of the looks available to the entity (bit i = CLAN_LOOKS[i]). */
    public static int clanLooks(LivingEntity entity) {
        Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(entity).getRace();
        // An entity with no race has no looks available.
        return race.map(instance -> clanLooks(entity, instance)).orElse(0);
    }

    private static int clanLooks(LivingEntity entity, ManasRaceInstance race) {
        // Goddess, Fairy and Demon bits.
        if (RaceFamilies.allCosmetics(race)) return 14;
        // Any entity that is not a ServerPlayer gets 0 here, so clan() falls back to its natural
        // clan.
        return entity instanceof ServerPlayer sp ? AnalyzedRaces.clans(sp) : 0;
    }

    /** Read a race's wing clan from its class's package. */
    public static int naturalClan(ManasRaceInstance race) {
        // An explicit family override wins over the package.
        int extra = RaceFamilies.clanOverride(race);
        // A non-zero override skips the package checks entirely.
        if (extra != 0) return extra;
        Class<?> cls = race.getRace().getClass();
        String pkg = cls.getPackageName();
        // The checks are substring tests run in this order, so Goddess wins if a package name
        // contains more than one marker. Goddess classes whose names start with "Wingless" have no
        // wings.
        if (pkg.contains(".goddessclan"))
            return cls.getSimpleName().startsWith("Wingless") ? CLAN_NONE : CLAN_GODDESS;
        if (pkg.contains(".demonclan")) return CLAN_DEMON;
        if (pkg.contains(".fairyclan")) return CLAN_FAIRY;
        return CLAN_NONE;
    }

    /** Pack the player's current wing cosmetics into one int. */
    public static int pack(Player p) {
        int clan = clan(p);
        // No clan packs as 0, which clanOf reads as CLAN_NONE.
        if (clan == CLAN_NONE) return 0;
        // Creative flight and elytra gliding both count as flying.
        boolean flying = p.getAbilities().flying || p.isFallFlying();
        // Shared layout: bits 0-1 clan, 2-4 style, 5-7 color preset, 8-11 mark, hip or accent, 12
        // glow, 13-14 show mode, 15 flying. The accessors at the end of the class read these same
        // positions, so a shift changed here must be changed there too.
        int packed = clan
                | (show(p) << 13)
                | ((flying ? 1 : 0) << 15);
        if (clan == CLAN_GODDESS) {
            return packed
                    | (goddessStyle(p) << 2)
                    | (CosmeticColor.preset(goddessColor(p), 0) << 5)
                    | (goddessHip(p) << 8)
                    | ((goddessGlow(p) ? 1 : 0) << 12);
        }
        if (clan == CLAN_DEMON) {
            boolean prince = DemonClan.isPrince(p);
            boolean boss = assaultLook(p);
            // Demon bits above 15: 16 side, 17 third horn bit, 18 veins, 19 full legs, 20-21 low
            // horn bits, 22-23 markings, 24 marks shown, 25 claw, 26-27 form, 28-29 arms, 30-31
            // legs. All 32 bits are taken, so a new demon field needs room freed elsewhere.
            return packed
                    | (demonStyle(p, boss) << 2)
                    | (CosmeticColor.preset(demonColor(p, boss), 0) << 5)
                    | (demonMark(p, boss) << 8)
                    | ((demonGlow(p, boss) ? 1 : 0) << 12)
                    | (demonSide(p, boss) << 16)
                    // Horns: low two bits at 20, third bit at 17.
                    | ((demonHorns(p, boss) & 3) << 20)
                    | (((demonHorns(p, boss) >> 2) & 1) << 17)
                    | (demonMarkings(p, boss) << 22)
                    | ((marksShown(p, prince, boss) ? 1 : 0) << 24)
                    | (resolveForm(p, boss) << 26)
                    | ((shadowVeins(p, boss) ? 1 : 0) << 18)
                    | ((shadowLegShape(p, boss) & 1) << 19)
                    | (shadowClaw(p, boss) << 25)
                    // Shadow limbs take the top four bits.
                    | (shadowArms(p, boss) << 28)
                    | (shadowLegs(p, boss) << 30);
        }
        return packed
                | (fairyStyle(p) << 2)
                | (CosmeticColor.preset(fairyColor(p), 1) << 5)
                | (CosmeticColor.preset(fairyAccent(p), 2) << 8)
                | ((fairyGlow(p) ? 1 : 0) << 12);
    }

    // Accessors over the packed int.
    public static int clanOf(int packed) { return packed & 3; }
    /** Demon mark index, capped to the list. */
    public static int markOf(int packed) {
        // Three bits can hold 7, which is one past the last mark, so the value is capped.
        return Math.min(DEMON_MARKS.length - 1, (packed >> 8) & 7);
    }
    /** The side the mark sits on (bit 16) — true = left. */
    public static boolean leftSideOf(int packed) { return ((packed >> 16) & 1) != 0; }
    /** The horn shape: bits 20-21 for the low two bits, bit 17 for the third. */
    public static int hornsOf(int packed) {
        // Example: Curl is 5 (binary 101). Bits 20-21 hold 1 and bit 17 holds 1, which rebuild as
        // 1 | (1 << 2) = 5.
        return ((packed >> 20) & 3) | (((packed >> 17) & 1) << 2);
    }
    public static int markingsOf(int packed) {
        return Math.min(DEMON_MARKINGS.length - 1, (packed >> 22) & 3);
    }
    public static boolean marksShownOf(int packed) { return ((packed >> 24) & 1) != 0; }
    /** The resolved demon form (FORM_*). */
    public static int formOf(int packed) { return Math.min(FORM_GRAY, (packed >> 26) & 3); }
    public static int shadowArmsOf(int packed) { return (packed >>> 28) & 3; }
    /**
     * Legs sit in bits 30-31, so values 2 and 3 make the packed int negative. The mask keeps the
     * result in 0..3.
     */
    public static int shadowLegsOf(int packed) { return (packed >>> 30) & 3; }
    public static boolean shadowClawOf(int packed) { return ((packed >> 25) & 1) != 0; }
    public static boolean shadowVeinsOf(int packed) { return ((packed >> 18) & 1) != 0; }
    public static boolean shadowFullLegsOf(int packed) { return ((packed >> 19) & 1) != 0; }
    public static int styleOf(int packed) { return (packed >> 2) & 7; }
    public static int hipOf(int packed) {
        return Math.min(GODDESS_HIP.length - 1, (packed >> 8) & 7);
    }
    public static int colorOf(int packed) { return (packed >> 5) & 7; }
    /**
     * The accent uses four bits (8-11) because "None" is index 8. Goddess and Demon leave bit 11
     * unused.
     */
    public static int accentOf(int packed) { return Math.min(ACCENT_NONE, (packed >> 8) & 0xF); }
    public static boolean glowOf(int packed) { return ((packed >> 12) & 1) != 0; }
    /**
     * Two bits can hold 3, which is one past SHOW_OFF, so the value is capped.
     */
    public static int showOf(int packed) { return Math.min(SHOW_OFF, (packed >> 13) & 3); }
    public static boolean flyingOf(int packed) { return ((packed >> 15) & 1) != 0; }
}
