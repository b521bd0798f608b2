package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The live parameter state of one {@link DevElement}: every value kept as the
 * string the form shows. Rendering reads them back as numbers, int indices,
 * colors, or flags depending on each parameter's kind.
 */
public final class DevParams {

    /** How a parameter's value is edited and what it means when read back. */
    public enum Kind {
        /** number; read as a double */
        NUMBER,
        /** whole number; read as an int */
        INT,
        /** #RRGGBB hex color */
        COLOR,
        /** #AARRGGBB hex color that carries alpha */
        ARGB,
        /** true/false flag */
        BOOL,
        /** free text */
        TEXT,
        /** index into VFXHelper.Colors.GLACIER_ICE */
        ICE,
        /** index into VFXHelper.Colors.VALKYRIE_WATER */
        VALKYRIE,
        /** index into VFXHelper.Colors.SPIRAL_BODIES */
        SPACE_BODY,
        /** 0=hope 1=void coat palette */
        COAT,
        /** index into VFXHelper.Colors.DRAGON_BREAK_PALETTES */
        DRAGON,
        /** factor index 0..12 */
        FACTOR,
        /** body part, one of {@link #PARTS} */
        PART,
        /** anchor point on a 9-point grid, one of {@link #ANCHORS} */
        ANCHOR,
        /** text layer, one of {@link #LAYERS} */
        LAYER,
        /** magic-circle element, one of {@link #CIRCLES} */
        CIRCLE,
        /** magic-circle part, one of {@link #CIRCLE_PARTS} */
        CIRCLE_PART,
        /** text alignment, one of {@link #ALIGNS} */
        ALIGN,
        /** model material, one of {@link #MATERIALS} */
        MATERIAL,
        /** model mirror axis, one of {@link #MIRRORS} */
        MIRROR
    }

    /** text ids for the choice-valued kinds */
    public static final List<String> ANCHORS = List.of("tl", "tc", "tr", "cl", "c", "cr", "bl", "bc", "br");
    public static final List<String> LAYERS = List.of("shine", "glow", "haze", "dark", "ink");
    public static final List<String> CIRCLES = List.of("flame", "explosion", "light", "dark", "space", "water", "wind", "earth", "ice", "lightning", "gravity", "demon");
    public static final List<String> CIRCLE_PARTS = List.of("outer", "middle", "inner");
    public static final List<String> ALIGNS = List.of("left", "center", "right");
    public static final List<String> MATERIALS = List.of("cel", "flat", "glow", "shine", "glass");
    public static final List<String> MIRRORS = List.of("none", "x", "y", "z");

    /** One editable parameter: its name, kind and default value. */
    public record Spec(String name, Kind kind, String fallback) {
        public static Spec num(String n, double v) {
            return new Spec(n, Kind.NUMBER, trim(v));
        }

        public static Spec integer(String n, int v) {
            return new Spec(n, Kind.INT, String.valueOf(v));
        }

        public static Spec color(String n, int rgb) {
            // Masks off alpha so the default is exactly six digits: 0xFF6CFFF0 gives "#6CFFF0".
            return new Spec(n, Kind.COLOR, String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF));
        }

        public static Spec argb(String n, int argb) {
            return new Spec(n, Kind.ARGB, String.format(Locale.ROOT, "#%08X", argb));
        }

        public static Spec bool(String n, boolean v) {
            return new Spec(n, Kind.BOOL, String.valueOf(v));
        }

        public static Spec text(String n, String v) {
            return new Spec(n, Kind.TEXT, v);
        }

        public static Spec palette(String n, Kind kind) {
            return new Spec(n, kind, "0");
        }

        public static Spec part(String fallback) {
            return new Spec("part", Kind.PART, fallback);
        }

        public static Spec anchor(String fallback) {
            return new Spec("anchor", Kind.ANCHOR, fallback);
        }

        public static Spec layer(String fallback) {
            return new Spec("layer", Kind.LAYER, fallback);
        }

        public static Spec choice(String n, Kind kind, String fallback) {
            return new Spec(n, kind, fallback);
        }
    }

    public static final List<String> PARTS = List.of("torso", "head", "arm_r", "arm_l", "leg_r", "leg_l");

    private final Map<String, String> values;

    public DevParams(Map<String, String> values) {
        // Wraps the map without copying it. Reads see later edits, and the map is never written
        // here.
        this.values = values;
    }

    /**
     * Keeps spec order. With a duplicate name, the later spec's fallback wins.
     */
    public static Map<String, String> defaults(List<DevParams.Spec> specs) {
        var out = new LinkedHashMap<String, String>();
        for (var s : specs)
            out.put(s.name(), s.fallback());
        return out;
    }

    public String raw(String name) {
        // A missing name reads as "0": 0 for numbers, false for bool, "0" for text.
        return values.getOrDefault(name, "0");
    }

    /**
     * Unparsable text reads as 0 rather than failing the render.
     */
    public double d(String name) {
        try {
            return Double.parseDouble(raw(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public float f(String name) {
        return (float) d(name);
    }

    public int i(String name) {
        // Rounds to the nearest integer with ties toward positive infinity: "2.5" gives 3, "-2.5"
        // gives -2.
        return (int) Math.round(d(name));
    }

    public boolean bool(String name) {
        return Boolean.parseBoolean(raw(name));
    }

    public String text(String name) {
        return raw(name);
    }

    /** The stored value as RGB (no alpha). */
    public int rgb(String name) {
        return parseColor(raw(name)) & 0xFFFFFF;
    }

    /** The stored value as ARGB; a value of up to 6 digits gets opaque alpha. */
    public int argb(String name) {
        int value = parseColor(raw(name));
        // Alpha is decided by digit count: "#80FF0000" keeps alpha 0x80, while "#FF0000" becomes
        // 0xFFFF0000.
        return (raw(name).replace("#", "").replace("0x", "").length() <= 6) ? (0xFF000000 | value) : value;
    }

    public int[] ice(String name) {
        return pick(VFXHelper.Colors.GLACIER_ICE, i(name));
    }

    public int[] valkyrie(String name) {
        return pick(VFXHelper.Colors.VALKYRIE_WATER, i(name));
    }

    public int[] spaceBody(String name) {
        return pick(VFXHelper.Colors.SPIRAL_BODIES, i(name));
    }

    public int[] coat(String name) {
        // Only 0 selects hope. Every other index selects void.
        return i(name) == 0 ? VFXHelper.Colors.SPIRAL_COAT_HOPE : VFXHelper.Colors.SPIRAL_COAT_VOID;
    }

    public int[] dragon(String name) {
        return pick(VFXHelper.Colors.DRAGON_BREAK_PALETTES, i(name));
    }

    private static int[] pick(int[][] palettes, int index) {
        return palettes[slot(palettes, index)];
    }

    private static int slot(int[][] palettes, int index) {
        // Clamps the index, so an out-of-range index picks the first or last palette instead of
        // throwing.
        return Mth.clamp(index, 0, palettes.length - 1);
    }

    // ---------- parse ----------

    public static int parseColor(String s) {
        // Parses as long so eight-digit values above 0x7FFFFFFF succeed. The int cast keeps the
        // low 32 bits, so "FF0F1524" gives 0xFF0F1524. Unparsable text gives white.
        String hex = s.trim().replace("#", "").replace("0x", "").replace("0X", "");
        try {
            return (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return 0xFFFFFF;
        }
    }

    public static boolean valid(Kind kind, String s) {
        try {
            // Has no default branch, so adding a Kind will not compile until it is handled here
            // and in code().
            return switch (kind) {
                case NUMBER -> {
                    Double.parseDouble(s);
                    yield true;
                }
                // Palette and factor kinds are checked only as integers. The range is left to
                // pick() clamping.
                case INT, ICE, VALKYRIE, SPACE_BODY, COAT, DRAGON, FACTOR -> {
                    Integer.parseInt(s);
                    yield true;
                }
                case COLOR, ARGB -> {
                    Long.parseLong(s.replace("#", "").replace("0x", ""), 16);
                    yield true;
                }
                // Only exact lowercase is accepted, although bool() itself reads
                // case-insensitively.
                case BOOL -> s.equals("true") || s.equals("false");
                // Choice kinds must match a list entry exactly, case included.
                case PART -> PARTS.contains(s);
                case ANCHOR -> ANCHORS.contains(s);
                case LAYER -> LAYERS.contains(s);
                case CIRCLE -> CIRCLES.contains(s);
                case CIRCLE_PART -> CIRCLE_PARTS.contains(s);
                case ALIGN -> ALIGNS.contains(s);
                case MATERIAL -> MATERIALS.contains(s);
                case MIRROR -> MIRRORS.contains(s);
                case TEXT -> true;
            };
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Starter values offered for a kind; empty when there are none. */
    public static List<String> suggestions(Kind kind) {
        return switch (kind) {
            case COLOR -> List.of("#FFFFFF", "#6CFFF0", "#FF5A3C", "#E02838", "#7A44FF");
            case ARGB -> List.of("#FF0F1524", "#FF2A3550", "#FFE8F2FF");
            case BOOL -> List.of("true", "false");
            case ICE, VALKYRIE, SPACE_BODY -> List.of("0", "1", "2", "3", "4");
            case COAT -> List.of("0", "1");
            case DRAGON -> List.of("0", "1", "2");
            case FACTOR -> List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
            case PART -> PARTS;
            case ANCHOR -> ANCHORS;
            case LAYER -> LAYERS;
            case CIRCLE -> CIRCLES;
            case CIRCLE_PART -> CIRCLE_PARTS;
            case ALIGN -> ALIGNS;
            case MATERIAL -> MATERIALS;
            case MIRROR -> MIRRORS;
            default -> List.of();
        };
    }

    /** Source for the code export: the argument text for one param. */
    public String code(Spec spec) {
        return switch (spec.kind()) {
            // Emitted as a float literal with at most three decimals: "1.5" gives "1.5F".
            case NUMBER -> trim(d(spec.name())) + "F";
            case INT, FACTOR -> String.valueOf(i(spec.name()));
            case COLOR -> String.format(Locale.ROOT, "0x%06X", rgb(spec.name()));
            case ARGB -> String.format(Locale.ROOT, "0x%08X", argb(spec.name()));
            case BOOL -> String.valueOf(bool(spec.name()));
            // Escapes backslashes and quotes so the value stays one Java string literal.
            case TEXT, PART, ANCHOR, ALIGN, MATERIAL, MIRROR -> "\"" + text(spec.name()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            case ICE -> "VFXHelper.Colors.GLACIER_ICE[" + slot(VFXHelper.Colors.GLACIER_ICE, i(spec.name())) + "]";
            case VALKYRIE -> "VFXHelper.Colors.VALKYRIE_WATER[" + slot(VFXHelper.Colors.VALKYRIE_WATER, i(spec.name())) + "]";
            case SPACE_BODY -> "VFXHelper.Colors.SPIRAL_BODIES[" + slot(VFXHelper.Colors.SPIRAL_BODIES, i(spec.name())) + "]";
            case COAT -> i(spec.name()) == 0 ? "VFXHelper.Colors.SPIRAL_COAT_HOPE" : "VFXHelper.Colors.SPIRAL_COAT_VOID";
            case DRAGON -> "VFXHelper.Colors.DRAGON_BREAK_PALETTES[" + slot(VFXHelper.Colors.DRAGON_BREAK_PALETTES, i(spec.name())) + "]";
            case LAYER -> "layers." + text(spec.name());
            // Uppercased: "ice" becomes "VFXHelper.MagicCircles.ICE".
            case CIRCLE -> "VFXHelper.MagicCircles." + text(spec.name()).toUpperCase(Locale.ROOT);
            case CIRCLE_PART -> "VFXHelper.MagicCircles.Part." + text(spec.name()).toUpperCase(Locale.ROOT);
        };
    }

    public static String vec(Vec3 v) {
        return "new Vec3(" + trim(v.x) + "D, " + trim(v.y) + "D, " + trim(v.z) + "D)";
    }

    public static String trim(double v) {
        // Locale.ROOT keeps '.' as the decimal point. Trailing zeros are cut, but one digit stays
        // after the point: 1.500 gives "1.5", 2.000 gives "2.0", 0.1234 gives "0.123". The
        // contains check leaves output without a point, such as "NaN", untouched.
        String s = String.format(Locale.ROOT, "%.3f", v);
        return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", ".0") : s;
    }
}
