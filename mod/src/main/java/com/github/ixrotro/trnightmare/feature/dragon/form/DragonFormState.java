package com.github.ixrotro.trnightmare.feature.dragon.form;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A player's dragon-look state distilled from their active {@code trnightmare:dragon/form}
 * cosmetic (or a bloodline cosmetic that replaces it), keyed by entity id, with separate
 * server and client copies.
 */
public final class DragonFormState {

    /** The dragon-form cosmetic's id and the bloodline overrides that replace it. */
    public static final ResourceLocation FORM_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon/form");
    public static final ResourceLocation DRAGONIFICATION_ID = Dragonification.DEF_ID;
    public static final ResourceLocation SEIRYU_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "devil_fruit/seiryu");
    /** Base avatar scale (blocks per bone unit) at {@code size=1} and player scale 1. */
    public static final double BASE_SCALE = 0.24;
    /** Body surface kinds, from the {@code body} option. */
    public static final int BODY_SCALED = 0, BODY_METAL = 1, BODY_FLESH = 2,
            BODY_ROTTING = 3, BODY_SKELETAL = 4, BODY_SMOOTH = 5;

    /** Dragon anatomies ({@code form} option), with their girth/length/limb factors. */
    public static final int FORM_WESTERN = 0;
    public static final int FORM_WYVERN = 1;
    public static final int FORM_WYRM = 2;
    public static final int FORM_EASTERN = 3;
    public static final int FORM_NIGHT_FURY = 4;
    /**
     * Indexed by the FORM_* constants, so entry order must match them. For example, FORM_EASTERN
     * is the thinnest (0.55) and the longest (1.55).
     */
    private static final double[] FORM_GIRTH = {1.0, 0.95, 0.85, 0.55, 1.12};
    private static final double[] FORM_LENGTH = {1.0, 1.0, 1.25, 1.55, 0.88};
    private static final double[] FORM_LIMBS = {1.0, 1.0, 0.85, 0.6, 0.92};

    /**
     * Build brackets: each bends the body through {@code girth[build] * form} and
     * {@code length[build] * form}.
     */
    public static final int BUILD_BALANCED = 0;
    /**
     * Indexed by the build choice. The combined factor is build times form, so girth(2,
     * FORM_EASTERN) = 1.2 * 0.55 = 0.66.
     */
    public static final double[] BUILD_GIRTH = {1.0, 0.82, 1.2, 0.68};
    public static final double[] BUILD_LENGTH = {1.0, 1.12, 0.92, 1.3};

    /** Number of overlay-texture looks (the token's {@code type} option width). */
    public static final int LOOKS = 13;

    /** Hitbox width, standing height and eye height at size 1. */
    private static final float WIDTH = 1.35f, HEIGHT = 1.5f, EYE = 1.3f;

    /** Girth factor of a build bracket combined with a form; out-of-range indices are clamped. */
    public static double girth(int build, int form) {
        // Clamping means a stale or oversized index reuses the last entry and a negative one uses
        // the first, so lookups never throw.
        return BUILD_GIRTH[Mth.clamp(build, 0, BUILD_GIRTH.length - 1)]
                * FORM_GIRTH[Mth.clamp(form, 0, FORM_GIRTH.length - 1)];
    }

    /** Length factor of a build bracket combined with a form; out-of-range indices are clamped. */
    public static double length(int build, int form) {
        return BUILD_LENGTH[Mth.clamp(build, 0, BUILD_LENGTH.length - 1)]
                * FORM_LENGTH[Mth.clamp(form, 0, FORM_LENGTH.length - 1)];
    }

    /** Limb factor of a form; out-of-range indices are clamped. */
    public static double limbs(int form) {
        return FORM_LIMBS[Mth.clamp(form, 0, FORM_LIMBS.length - 1)];
    }

    /**
     * One player's effective form. Most {@code int} fields are option indices; the
     * {@code *Rgb} fields are decoded RGB colors, -1 where none applies.
     */
    public record Spec(
            float size,
            boolean flyingOnly,
            int look,
            int body,
            int horns,
            int wings,
            int scales,
            int variant,
            int riders,
            int crest,
            int extras,
            int markings,
            int build,
            int scaleRgb,
            int bellyRgb,
            int hornRgb,
            int membraneRgb,
            int eyeRgb,
            int form,
            int wingPattern,
            int scalePattern,
            int patternRgb,
            int claws,
            int underbelly,
            int eyeRgbRight,
            int hornRgbRight,
            int membraneRgbRight,
            float head,
            int tail,
            float tailLength,
            // sex: 1 = male, 2 = female, 0 = unset; amphibian is non-null only for the
            // Dragonification bloodline; maneRgb is -1 when there is no mane color.
            int sex,
            int wingPairs,
            @Nullable Amphibian amphibian,
            int maneRgb) {
        /** Body length factor of this spec's build and form. */
        public double length() {
            return DragonFormState.length(build, form);
        }

        /** The Amphibian body profile, or {@code null} for every other form. */
        @Nullable
        public Amphibian amphibian() {
            return amphibian;
        }
    }

    /**
     * The Dragonification bloodline's body profile: {@code species} 1 = fish,
     * 2 = salamander; {@code element} 0 = default, 1 = steel, 2 = fire, 3 = poison.
     */
    public record Amphibian(
            int species,
            int element,
            int gills,
            int fins,
            int gillRgb,
            int gillTipRgb,
            int finRgb) {}

    private DragonFormState() {}

    /**
     * Each side keeps its own copy so the client and server copies of the same entity id never
     * overwrite each other. Concurrent maps let different threads read and write them.
     */
    private static final Map<Integer, Spec> SERVER = new ConcurrentHashMap<>();
    private static final Map<Integer, Spec> CLIENT = new ConcurrentHashMap<>();
    /** Client-only: which dragon-form players are currently flying. */
    private static final Set<Integer> CLIENT_FLYING = ConcurrentHashMap.newKeySet();
    /** Latched animation poses per entity id, as {@code {rest, action, start}}. */
    private static final Map<Integer, long[]> SERVER_POSE = new ConcurrentHashMap<>();
    private static final Map<Integer, long[]> CLIENT_POSE = new ConcurrentHashMap<>();

    /** Who may ride the dragon ({@code riders} option). */
    public static final int RIDERS_ANYONE = 0, RIDERS_ALLIES = 1, RIDERS_NOBODY = 2;

    private static Map<Integer, Spec> side(boolean client) {
        return client ? CLIENT : SERVER;
    }

    /** The player's current spec on their own side, or null if they have no dragon form. */
    @Nullable
    public static Spec spec(Player player) {
        return side(player.level().isClientSide()).get(player.getId());
    }

    /**
     * Resolve one side's active cosmetic list into a spec: a listed bloodline
     * (Dragonification or Seiryu) wins, else the dragon-form token, else none.
     */
    public static void update(boolean client, int entityId, CompoundTag active,
                              java.util.function.Function<ResourceLocation, CosmeticDef> defs) {
        // A listed bloodline breaks out at once, so it wins over a form token wherever it sits in
        // the list. Only the first form token whose def resolves is used.
        Spec spec = null;
        ListTag list = active.getList("list", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            String id = entry.getString("id");
            boolean override = DRAGONIFICATION_ID.toString().equals(id)
                    || SEIRYU_ID.toString().equals(id);
            // If a bloodline's def does not resolve, the loop still stops, and any spec parsed
            // from an earlier form token stays.
            if (override || (spec == null && FORM_ID.toString().equals(id))) {
                CosmeticDef def = defs.apply(override ? ResourceLocation.parse(id) : FORM_ID);
                if (def != null) {
                    spec = parse(def, entry.getIntArray("o"));
                }
                if (override) {
                    break;
                }
            }
        }
        // An empty list or nothing matched removes the entry, so spec() returns null and the
        // player is not shown as a dragon.
        if (spec == null) side(client).remove(entityId);
        else side(client).put(entityId, spec);
    }

    public static void forget(boolean client, int entityId) {
        side(client).remove(entityId);
        // The flight flag exists only on the client, so the server has nothing to clear there.
        if (client) CLIENT_FLYING.remove(entityId);
        (client ? CLIENT_POSE : SERVER_POSE).remove(entityId);
    }

    /** Latched animation pose of a player — {@code {rest, action, start}}, or null. */
    @Nullable
    public static long[] pose(boolean client, int entityId) {
        return (client ? CLIENT_POSE : SERVER_POSE).get(entityId);
    }

    /** Store a player's latched animation pose {@code {rest, action, start}}; all-zero clears it. */
    public static void setPose(boolean client, int entityId, int rest, int action, long start) {
        // An idle pose of 0/0 is stored as absent, so pose() returns null for it and the start
        // time is dropped.
        if (rest == 0 && action == 0) {
            (client ? CLIENT_POSE : SERVER_POSE).remove(entityId);
        } else {
            (client ? CLIENT_POSE : SERVER_POSE).put(entityId, new long[] {rest, action, start});
        }
    }

    /** Wipe all client-side state: specs, flight flags and poses. */
    public static void clearClient() {
        CLIENT.clear();
        CLIENT_FLYING.clear();
        CLIENT_POSE.clear();
    }

    /** Record whether a player is flying, as seen on the client. */
    public static void setClientFlying(int entityId, boolean flying) {
        if (flying) CLIENT_FLYING.add(entityId);
        else CLIENT_FLYING.remove(entityId);
    }

    /**
     * True while the player is flying: ability flight or elytra flight, or on the client
     * the recorded flight flag.
     */
    public static boolean flying(Player player) {
        // Ability flight and elytra flight count on both sides. The recorded flag is only filled
        // on the client, so only the client checks it.
        if (player.getAbilities().flying || player.isFallFlying()) return true;
        return player.level().isClientSide() && CLIENT_FLYING.contains(player.getId());
    }

    /** Selected option index, wrapped into the option's choice count; 0 if the option is absent. */
    private static int choice(CosmeticDef def, int[] o, String key) {
        // floorMod wraps any stored value into range. With 3 choices, -1 gives 2 and 5 gives 2.
        // The option's choice list must be non-empty, because floorMod by zero throws.
        int i = def.optionIndex(key);
        return (i < 0 || i >= o.length) ? 0
                : Math.floorMod(o[i], def.options().get(i).choices().size());
    }

    /**
     * An absent option yields "", which falls through to each switch's default.
     */
    private static String label(CosmeticDef def, int[] o, String key) {
        int i = def.optionIndex(key);
        return (i < 0 || i >= o.length) ? "" : def.options().get(i).choices().get(choice(def, o, key));
    }

    /**
     * A color option's RGB: a value flagged with bit 24 is an exact RGB; otherwise the
     * chosen choice's swatch color, or -1 for choice 0 or no swatch.
     */
    private static int color(CosmeticDef def, int[] o, String key) {
        int i = def.optionIndex(key);
        if (i < 0 || i >= o.length) return -1;
        int raw = o[i];
        // Only positive values with bit 24 set are exact colors. For example, 0x01FF8000 gives
        // 0xFF8000. Negative values go through the choice path instead.
        if (raw > 0 && (raw & 0x01000000) != 0) return raw & 0xFFFFFF;
        int[] colors = def.options().get(i).colors();
        int c = Math.floorMod(raw, def.options().get(i).choices().size());
        // Choice 0 means no color, so it returns -1 even if a swatch is listed for it.
        return (colors == null || c == 0 || c >= colors.length) ? -1 : colors[c];
    }

    /**
     * An absent option or one without values scales by 1. When values are present, they need an
     * entry for every choice.
     */
    private static float scaled(CosmeticDef def, int[] o, String key) {
        int i = def.optionIndex(key);
        return (i < 0 || i >= o.length || def.options().get(i).values() == null) ? 1f
                : def.options().get(i).values()[choice(def, o, key)];
    }

    /** The color if one is set, else the fallback. */
    private static int or(int rgb, int fallback) {
        // Only -1 (negative) counts as unset, so an explicit 0 (black) is kept.
        return rgb >= 0 ? rgb : fallback;
    }

    /**
     * The Dragonification bloodline: species, element and pattern come from their own
     * options, fin style picks the wing kind, and unset colors fall back to the
     * species/element palette.
     */
    private static Spec parseDragonification(CosmeticDef def, int[] o) {
        boolean wingless = "Wingless Serpent".equals(label(def, o, "body_type"));
        int species = "Salamander".equals(label(def, o, "species")) ? 2 : 1;
        int element = switch (label(def, o, "element")) {
            case "Steel" -> 1;
            case "Fire" -> 2;
            case "Poison" -> 3;
            default -> 0;
        };
        int markings = switch (label(def, o, "pattern")) {
            case "Banded" -> 1;
            case "Tiger" -> 2;
            case "Spotted" -> 3;
            case "Striped" -> 5;
            default -> 0;
        };
        int fins = choice(def, o, "fin_style");
        // A wingless body always wins over fin style. Otherwise fin style 1 and 2 map to wing
        // indices 3 and 6, and everything else maps to 11.
        int wings = wingless ? 10 : fins == 1 ? 3 : fins == 2 ? 6 : 11;
        Dragonification.Palette pal = Dragonification.palette(species, element);
        int skin = or(color(def, o, "skin_color"), pal.skin());
        Amphibian amphibian = new Amphibian(species, element, choice(def, o, "gills"),
                fins, or(color(def, o, "gill_color"), pal.gill()),
                or(color(def, o, "gill_tip_color"), pal.gillTip()),
                or(color(def, o, "fin_color"), pal.fin()));
        // The arguments follow record order. The pattern choice goes to scalePattern, and markings
        // stays 0. Body is BODY_SMOOTH and membrane uses the fin color. Form is FORM_EASTERN when
        // wingless and FORM_WESTERN otherwise. Sex is 0 (unset), and wingPairs is 0 when wingless,
        // else 1.
        return new Spec(scaled(def, o, "size"), false, Dragonification.look(element),
                BODY_SMOOTH, 5, wings, 0, 0,
                choice(def, o, "riders"), 9, 0,
                0, 0, skin,
                or(color(def, o, "belly_color"), pal.belly()),
                pal.dark(), amphibian.finRgb(),
                or(color(def, o, "eye_color"), pal.eye()),
                wingless ? FORM_EASTERN : FORM_WESTERN, 0, markings,
                or(color(def, o, "pattern_color"), pal.pattern()), 4, 0, -1, -1, -1,
                1f, 7,
                scaled(def, o, "tail_length"), 0, wingless ? 0 : 1,
                amphibian, -1);
    }

    /** The Seiryu bloodline: an eastern serpent with its own horn and mane choices. */
    private static Spec parseSeiryu(CosmeticDef def, int[] o) {
        // Any label not listed, including an absent option, gives horns 4. Likewise, crest
        // defaults to 6, and only "None" gives 9.
        int horns = switch (label(def, o, "horns")) {
            case "Swept" -> 0;
            case "Forward" -> 1;
            case "Crown" -> 3;
            default -> 4;
        };
        int crest = switch (label(def, o, "mane")) {
            case "Spikes" -> 2;
            case "Fins" -> 3;
            case "None" -> 9;
            default -> 6;
        };
        // Build 3 with FORM_EASTERN gives length() = 1.3 * 1.55 = 2.015 and girth 0.68 * 0.55 =
        // 0.374. Seiryu has no wing pairs, sex is fixed at 1, and there is no amphibian profile.
        return new Spec(scaled(def, o, "size"), false, 0,
                BODY_SCALED, horns, 10,
                3, 0,
                choice(def, o, "riders"), crest,
                1, 0, 3,
                or(color(def, o, "scale_color"), 0x3A7AC8),
                or(color(def, o, "belly_color"), 0xE8D8A8),
                or(color(def, o, "horn_color"), 0xE8B840),
                -1,
                or(color(def, o, "eye_color"), 0xFFD23A), FORM_EASTERN, 0, 0,
                -1, 0, 0,
                -1, -1, -1,
                scaled(def, o, "head"), 6,
                scaled(def, o, "tail_length"), 1, 0,
                null, or(color(def, o, "mane_color"), 0xF4F4F0));
    }

    /** Parse a form or bloodline token's option values into a spec. */
    public static Spec parse(CosmeticDef def, int[] o) {
        // Bloodlines are matched by def id and never reach the generic option path below.
        if (DRAGONIFICATION_ID.equals(def.id())) return parseDragonification(def, o);
        if (SEIRYU_ID.equals(def.id())) return parseSeiryu(def, o);
        // Size, tail length and head default to 1 when the option is absent, the array is too
        // short, or the option has no values.
        float size = 1f;
        int sizeIndex = def.optionIndex("size");
        if (sizeIndex >= 0 && sizeIndex < o.length && def.options().get(sizeIndex).values() != null) {
            size = def.options().get(sizeIndex).values()[choice(def, o, "size")];
        }
        float tailLength = 1f;
        int tailLengthIndex = def.optionIndex("tail_length");
        if (tailLengthIndex >= 0 && tailLengthIndex < o.length
                && def.options().get(tailLengthIndex).values() != null) {
            tailLength = def.options().get(tailLengthIndex).values()[choice(def, o, "tail_length")];
        }
        float head = 1f;
        int headIndex = def.optionIndex("head");
        if (headIndex >= 0 && headIndex < o.length && def.options().get(headIndex).values() != null) {
            head = def.options().get(headIndex).values()[choice(def, o, "head")];
        }
        return new Spec(
                size,
                "Flying".equals(label(def, o, "show")),
                // Type choices are shifted down by one; choices 0 and 1 both map to look 0.
                Mth.clamp(choice(def, o, "type") - 1, 0, LOOKS - 1),
                switch (label(def, o, "body")) {
                    case "Metallic" -> BODY_METAL;
                    case "Fleshy" -> BODY_FLESH;
                    case "Rotting" -> BODY_ROTTING;
                    case "Skeletal" -> BODY_SKELETAL;
                    case "Smooth" -> BODY_SMOOTH;
                    default -> BODY_SCALED;
                },
                choice(def, o, "horns"), choice(def, o, "wings"),
                choice(def, o, "scales"), choice(def, o, "variant"),
                choice(def, o, "riders"), choice(def, o, "crest"),
                choice(def, o, "extras"), choice(def, o, "markings"),
                choice(def, o, "build"),
                color(def, o, "scale_color"), color(def, o, "belly_color"),
                color(def, o, "horn_color"), color(def, o, "membrane_color"),
                color(def, o, "eye_color"),
                choice(def, o, "form"), choice(def, o, "wing_pattern"),
                choice(def, o, "scale_pattern"), color(def, o, "pattern_color"),
                choice(def, o, "claws"), choice(def, o, "underbelly"),
                color(def, o, "right_eye_color"), color(def, o, "right_horn_color"),
                color(def, o, "right_wing_color"),
                head, choice(def, o, "tail"), tailLength,
                "Female".equals(label(def, o, "sex")) ? 2 : 1,
                choice(def, o, "wing_count"), null, -1);
    }

    /**
     * True if the player should be drawn as a dragon: a spec, not spectating or sleeping,
     * and flying if the spec is flying-only.
     */
    public static boolean shown(Player player) {
        Spec spec = spec(player);
        return spec != null && !player.isSpectator() && !player.isSleeping()
                && (!spec.flyingOnly() || flying(player));
    }

    /** Blocks per bone unit for this player: the base times the token size times player scale. */
    public static double scale(Player player, Spec spec) {
        // Example: 0.24 * size 1.5 * player scale 1 = 0.36 blocks per bone unit.
        return BASE_SCALE * spec.size() * player.getScale();
    }

    /**
     * The hitbox for the current pose, or null where the default should apply
     * (sleeping, dying, or not shown as a dragon). Swimming and gliding use a low box.
     */
    @Nullable
    public static EntityDimensions dimensions(Player player, Pose pose) {
        // Returning here before reading the spec guarantees spec() is non-null below.
        if (pose == Pose.SLEEPING || pose == Pose.DYING || !shown(player)) return null;
        Spec spec = spec(player);
        float k = spec.size() * player.getScale();
        // Low poses use a fixed height of 1 and an eye height of 0.8 times k, ignoring the form's
        // height factor. Standing FORM_WYRM at k = 1 gets a 1.35 by 1.2 box with its eyes at 1.04.
        boolean low = pose == Pose.SWIMMING || pose == Pose.FALL_FLYING;
        // Standing height scales with the form's height factor.
        float h = 1.5f * (float) DragonFormStats.height(spec.form());
        return EntityDimensions.scalable(WIDTH * k, (low ? 1f : h) * k)
                .withEyeHeight((low ? 0.8f : EYE * (float) DragonFormStats.height(spec.form())) * k);
    }

    /**
     * The dragon skeleton in world space: body yaw, pitch from the view while flying or
     * swimming, head aimed along the view, centered {@code 2.2 * scale} above the feet.
     */
    public static net.minecraft.world.phys.Vec3[] skeleton(Player player, Spec spec, float pt) {
        double s = scale(player, spec);
        float yaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        boolean airborne = flying(player) || player.isSwimming();
        float xRot = player.getViewXRot(pt);
        // Body pitch follows the view at 45%, capped at 35 degrees. Looking 60 degrees down gives
        // -27, and on the ground it is always 0.
        float pitch = airborne ? Mth.clamp(-xRot * 0.45f, -35f, 35f) : 0f;
        var basis = AbstractTrWingedDragonBossEntity.basis(yaw, pitch, 0f);
        // The head uses its own wider clamp (-50 to 60) and head yaw, so it can look further than
        // the body tilts.
        net.minecraft.world.phys.Vec3 headDir = net.minecraft.world.phys.Vec3.directionFromRotation(
                Mth.clamp(xRot, -50f, 60f), Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot));
        net.minecraft.world.phys.Vec3 pos = player.getPosition(pt);
        // At s = 0.24 the center sits 0.528 blocks above the feet.
        net.minecraft.world.phys.Vec3 center = pos.add(0.0, 2.2 * s, 0.0);
        var out = AbstractTrWingedDragonBossEntity.skeleton(center, basis,
                headDir, s * spec.length(), player.tickCount + pt,
                player.walkDist, 0, 0, (x, z) -> pos.y, 0.0);
        AbstractTrWingedDragonBossEntity.scaleTail(out,
                spec.tailLength() * (spec.sex() == 2 ? 1.08 : 1.0));
        return out;
    }

}
