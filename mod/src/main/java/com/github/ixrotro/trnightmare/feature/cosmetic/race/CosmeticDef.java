/*
 * Turns one cosmetic's json sheet into immutable records. parse reads the option list first and
 * then the parts, because part gates and scale_option refer to options by id and are stored as
 * indexes into that list. Each field is read through a small typed reader (array, strings, floats,
 * str, integer, num, bool) that falls back to a default when the key is absent. optionIndex and
 * defaults work on the parsed options afterwards, and pretty and color also supply default labels
 * and colour values while parsing.
 */
package com.github.ixrotro.trnightmare.feature.cosmetic.race;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One race cosmetic read from its json sheet: the options the wearer picks from and the box parts drawn
 * on the body bones. Parts read option values through {@code @option} specs and show only where their
 * {@link Only} gates and {@code when} code pass. A form cosmetic replaces the body: {@code height} is its
 * standing height and {@code hide} lists the base bones it hides while {@code hideWhen} passes.
 */
public record CosmeticDef(ResourceLocation id, String name, String section, int order, List<String> families,
                          List<String> races, List<String> skills, List<String> nodes, String exclusive,
                          boolean byDefault, boolean form, boolean back, String bust, String hideArmor, int theme,
                          String particles, float walkSwing, float height, List<Integer> hide, int hideWhen,
                          List<OptionDef> options, List<PartDef> parts) {

    /** A choice list; {@code colors} is set for colour options, {@code values} when choices map to numbers. */
    public record OptionDef(String id, String label, List<String> choices, int @Nullable [] colors,
                            float @Nullable [] values, int defaultIndex) {}

    /** One box (or preset, or mask) on a bone, with its children drawn in its frame. */
    public record PartDef(int bone, float @Nullable [] from, float @Nullable [] to, float[] pivot, float[] rotation,
                          float scale, int scaleOption, String color, float alpha, boolean glow,
                          boolean outline, List<Only> only, int when, @Nullable AnimDef anim,
                          @Nullable String preset, Map<String, String> params, List<PartDef> children,
                          @Nullable MaskDef mask, float[] offset, @Nullable PhysicsDef physics) {}

    /** Spring-chain settings for a dangling part. */
    public record PhysicsDef(int depth, float stiffness, float falloff, float damping, float vertical, float drag,
                             float gravity, float maxAngle) {}

    /** A pixel mask drawn on the plane {@code origin + x*ax + y*ay}, {@code az} facing out. */
    public record MaskDef(float[] origin, float[] ax, float[] ay, float[] az, float cell, List<String> rows) {}

    /** A looping motion: type (swing, sway, ...), axis, amount, speed and phase. */
    public record AnimDef(int type, int axis, float amount, float speed, float offset, float flyingSpeed, boolean walk) {}

    /** Visibility gate: passes when option {@code option}'s value has its bit set in {@code mask}. */
    public record Only(int option, long mask) {}

    /** Index of the option with this id, or -1. */
    public int optionIndex(String optionId) {
        // Linear scan that returns the first option with a matching id, so with duplicate ids the
        // earlier one wins; part resolution below keeps the last match instead.
        for (int i = 0; i < options.size(); i++) if (options.get(i).id().equals(optionId)) return i;
        return -1;
    }

    /** Each option's default choice. */
    public int[] defaults() {
        // Slot i holds option i's default choice index; no options give an empty array.
        int[] values = new int[options.size()];
        for (int i = 0; i < values.length; i++) values[i] = options.get(i).defaultIndex();
        return values;
    }

    /** {@code "mystic_fox"} becomes {@code "Mystic Fox"}. */
    public static String pretty(String key) {
        StringBuilder out = new StringBuilder();
        // Splits on runs of underscores or whitespace. A leading separator yields an empty first
        // word, skipped below, so "_a__b" becomes "A B".
        for (String word : key.split("[_\\s]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            // Only the first letter is raised; the rest is kept as written, so "mYSTIC" stays
            // "mYSTIC" apart from its first letter.
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** Parses {@code #RRGGBB}, {@code 0xRRGGBB} or a decimal number; anything else gives {@code fallback}. */
    public static int color(String spec, int fallback) {
        String s = spec.trim();
        try {
            // Unsigned parsing lets eight hex digits fit, so an alpha byte can be included and the
            // result may be negative; "#FF0000" gives 16711680.
            if (s.startsWith("#")) return Integer.parseUnsignedInt(s.substring(1), 16);
            if (s.startsWith("0x") || s.startsWith("0X")) return Integer.parseUnsignedInt(s.substring(2), 16);
            // Plain decimal; a bare "#" or any non-number lands in the catch and returns fallback.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Options must be parsed before parts, since part() resolves gate and scale_option ids against
     * them. The name defaults to the prettified path, height to 1.8 and theme to -1, and the lists
     * are copied into unmodifiable ones for the record.
     */
    public static CosmeticDef parse(ResourceLocation id, JsonObject json) {
        List<OptionDef> options = new ArrayList<>();
        for (JsonElement e : array(json, "options")) options.add(option(e.getAsJsonObject()));
        List<PartDef> parts = new ArrayList<>();
        for (JsonElement e : array(json, "parts")) parts.add(part(e.getAsJsonObject(), options));
        return new CosmeticDef(id, str(json, "name", pretty(id.getPath())), str(json, "section", ""), integer(json, "order", 0),
                strings(json, "families"), strings(json, "races"), strings(json, "skills"), strings(json, "nodes"),
                str(json, "exclusive", ""), bool(json, "by_default", false), bool(json, "form", false),
                bool(json, "back", false), str(json, "bust", ""), str(json, "hide_armor", ""), integer(json, "theme", -1),
                str(json, "particles", ""), num(json, "walk_swing", 1f), num(json, "height", 1.8f),
                array(json, "hide").asList().stream().map(JsonElement::getAsInt).toList(), integer(json, "hide_when", 0),
                List.copyOf(options), List.copyOf(parts));
    }

    private static OptionDef option(JsonObject json) {
        String id = str(json, "id", "");
        List<String> choices = strings(json, "choices");
        // Stays null when the sheet has no colors key, which marks a non-colour option.
        int[] colors = null;
        if (json.has("colors")) {
            JsonArray a = json.getAsJsonArray("colors");
            colors = new int[a.size()];
            // Each colour string falls back to white, so one bad entry does not fail the whole
            // sheet.
            for (int i = 0; i < colors.length; i++) colors[i] = color(a.get(i).getAsString(), 0xFFFFFF);
            // With no explicit choices, the colour strings themselves become the choice names, so
            // gates can name a colour directly.
            if (choices.isEmpty()) choices = a.asList().stream().map(JsonElement::getAsString).toList();
        }
        // The label defaults to the prettified id; the default index is taken as given and not
        // checked against the number of choices.
        return new OptionDef(id, str(json, "label", pretty(id)), choices, colors, floats(json, "values", null),
                integer(json, "default", 0));
    }

    private static PartDef part(JsonObject json, List<OptionDef> options) {
        List<Only> only = new ArrayList<>();
        for (JsonElement e : array(json, "only")) {
            JsonObject gate = e.getAsJsonObject();
            String optionId = str(gate, "option", "");
            int index = -1;
            // The last option with a matching id wins; an unknown id leaves index -1.
            for (int i = 0; i < options.size(); i++) if (options.get(i).id().equals(optionId)) index = i;
            long mask = 0L;
            for (String choice : strings(gate, "is")) {
                // A name is looked up in the option's choices first, and only if missing or the
                // option is unknown is it read as a number. With choices [red, blue] and is
                // ["blue", "3"], bits 1 and 3 are set, giving mask 10.
                int c = index < 0 ? -1 : options.get(index).choices().indexOf(choice);
                if (c < 0) try { c = Integer.parseInt(choice); } catch (NumberFormatException ignored) { }
                // Only indexes 0 to 63 fit in the long; anything else is dropped, and a gate whose
                // mask stays 0 is still added.
                if (c >= 0 && c < 64) mask |= 1L << c;
            }
            only.add(new Only(index, mask));
        }
        Map<String, String> params = new LinkedHashMap<>();
        // Every param value is read as a string and insertion order is kept.
        if (json.has("params")) json.getAsJsonObject("params").entrySet().forEach(p -> params.put(p.getKey(), p.getValue().getAsString()));
        List<PartDef> children = new ArrayList<>();
        // Children recurse with the same option list, so they can gate on the parent cosmetic's
        // options.
        for (JsonElement e : array(json, "children")) children.add(part(e.getAsJsonObject(), options));
        JsonObject a = json.has("anim") ? json.getAsJsonObject("anim") : null;
        JsonObject m = json.has("mask") ? json.getAsJsonObject("mask") : null;
        JsonObject p = json.has("physics") ? json.getAsJsonObject("physics") : null;
        // Stays -1 when the key is absent or names no known option.
        int scaleOption = -1;
        if (json.has("scale_option")) {
            String ref = json.get("scale_option").getAsString();
            for (int i = 0; i < options.size(); i++) if (options.get(i).id().equals(ref)) scaleOption = i;
        }
        // Defaults: bone 1, from and to null, pivot, rotation and offset zero, white colour,
        // outline on; anim, mask and physics are built only when their objects are present.
        return new PartDef(integer(json, "bone", 1), floats(json, "from", null), floats(json, "to", null),
                floats(json, "pivot", new float[3]), floats(json, "rotation", new float[3]),
                num(json, "scale", 1f), scaleOption, str(json, "color", "#FFFFFF"), num(json, "alpha", 1f),
                bool(json, "glow", false), bool(json, "outline", true), List.copyOf(only), integer(json, "when", 0),
                a == null ? null : new AnimDef(integer(a, "type", 0), integer(a, "axis", 0), num(a, "amount", 0.1f),
                        num(a, "speed", 0.1f), num(a, "offset", 0f), num(a, "flying_speed", 1f), bool(a, "walk", false)),
                json.has("preset") ? json.get("preset").getAsString() : null,
                params, List.copyOf(children),
                m == null ? null : new MaskDef(floats(m, "origin", new float[3]), floats(m, "ax", new float[]{1, 0, 0}),
                        floats(m, "ay", new float[]{0, 1, 0}), floats(m, "az", new float[]{0, 0, 1}), num(m, "cell", 1f), strings(m, "rows")),
                floats(json, "offset", new float[3]),
                p == null ? null : new PhysicsDef(integer(p, "depth", 0), num(p, "stiffness", 0.5f), num(p, "falloff", 0.8f),
                        num(p, "damping", 0.8f), num(p, "vertical", 1f), num(p, "drag", 0.1f), num(p, "gravity", 0.5f),
                        num(p, "max_angle", 45f)));
    }

    /**
     * A missing key gives an empty array, so callers' loops and streams simply run zero times.
     */
    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static List<String> strings(JsonObject json, String key) {
        return array(json, key).asList().stream().map(JsonElement::getAsString).toList();
    }

    /**
     * Returns the fallback itself when the key is absent; the array length follows the json and is
     * not checked against three.
     */
    private static float @Nullable [] floats(JsonObject json, String key, float @Nullable [] fallback) {
        if (!json.has(key)) return fallback;
        JsonArray a = json.getAsJsonArray(key);
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    private static String str(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    /**
     * Like the other readers, a present key is read as is, so only absence triggers the fallback.
     */
    private static float num(JsonObject json, String key, float fallback) {
        return json.has(key) ? json.get(key).getAsFloat() : fallback;
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        return json.has(key) ? json.get(key).getAsBoolean() : fallback;
    }
}
