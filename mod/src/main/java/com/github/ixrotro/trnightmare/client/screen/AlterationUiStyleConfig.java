/*
 * Keeps per-theme UI style settings (panel opacity, effect opacity, palette index) and a preferred
 * theme name in one JSON file in the game config directory. The file is read once, when the class
 * initializes, into a single shared Data object. Callers read a theme through getTheme, and each
 * adjust, cycle or set method changes that shared object in memory and then rewrites the whole
 * file. Unknown theme keys fall back to the raphael settings, so every lookup returns some
 * settings object.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class AlterationUiStyleConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("trnightmare-alteration-ui.json");

    /**
     * Filled once during class initialization, so any read or write through this class sees the
     * same object until the game restarts.
     */
    private static Data data = load();

    private AlterationUiStyleConfig() {
    }

    public static ThemeSettings getTheme(String key) {
        if ("lucifer".equals(key)) {
            return data.lucifer;
        }
        if ("creative_expanse".equals(key)) {
            // Gson builds Data through its constructor and then overwrites only the fields present
            // in the JSON, so an explicit null in the file can leave this field null; it is
            // recreated here on first use.
            if (data.creativeExpanse == null) {
                data.creativeExpanse = new ThemeSettings();
            }
            return data.creativeExpanse;
        }
        return data.raphael;
    }

    public static void adjustOpacity(String key, float delta) {
        ThemeSettings theme = getTheme(key);
        // Adding 0.1 to the default 0.92 gives 1.02, which is clamped to 1.0; repeated decrements
        // stop at 0.25.
        theme.opacity = clamp(theme.opacity + delta, 0.25F, 1.0F);
        save();
    }

    public static void adjustEffectOpacity(String key, float delta) {
        ThemeSettings theme = getTheme(key);
        theme.effectOpacity = clamp(theme.effectOpacity + delta, 0.15F, 1.0F);
        save();
    }

    public static void cyclePalette(String key, int size, int delta) {
        if (size <= 0) {
            return;
        }
        ThemeSettings theme = getTheme(key);
        int next = theme.paletteIndex + delta;
        // Adding size until the index is non-negative makes backward cycling wrap: with size 4,
        // index 0 and delta -1, next becomes -1 and then 3.
        while (next < 0) {
            next += size;
        }
        theme.paletteIndex = next % size;
        save();
    }

    public static String preferredTheme() {
        return data.preferredTheme;
    }

    public static void setPreferredTheme(String preferredTheme) {
        // Anything other than "lucifer", including null and "creative_expanse", is stored as
        // "raphael".
        if (!"lucifer".equals(preferredTheme)) {
            data.preferredTheme = "raphael";
        } else {
            data.preferredTheme = "lucifer";
        }
        save();
    }

    public static int applyOpacity(int color, float opacity) {
        // The unsigned shift keeps the alpha byte positive even for colors whose top bit is set.
        // For example, alpha 0xFF at opacity 0.92 gives round(234.6) = 235.
        int alpha = (color >>> 24) & 0xFF;
        int rgb = color & 0x00FFFFFF;
        int adjustedAlpha = Math.max(0, Math.min(255, Math.round(alpha * opacity)));
        return (adjustedAlpha << 24) | rgb;
    }

    /**
     * A missing file, an empty file (Gson returns null), a read error or malformed JSON all yield
     * defaults.
     */
    private static Data load() {
        if (!Files.exists(FILE)) {
            return new Data();
        }
        try (Reader reader = Files.newBufferedReader(FILE)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            return loaded != null ? loaded : new Data();
        } catch (IOException | JsonParseException ignored) {
            return new Data();
        }
    }

    /**
     * A write failure is ignored, so the in-memory change still applies for this session but is
     * lost on restart.
     */
    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException ignored) {
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static final class ThemeSettings {
        private float opacity = 0.92F;
        private float effectOpacity = 0.92F;
        private int paletteIndex;

        public float opacity() {
            return opacity;
        }

        public float effectOpacity() {
            return effectOpacity;
        }

        public int paletteIndex() {
            return paletteIndex;
        }
    }

    private static final class Data {
        private final ThemeSettings raphael = new ThemeSettings();
        private final ThemeSettings lucifer = new ThemeSettings();
        private ThemeSettings creativeExpanse = new ThemeSettings();
        private String preferredTheme = "raphael";

        /**
         * Lucifer starts with its own defaults (0.90 and 0.94), while the other themes keep the
         * field defaults of 0.92.
         */
        private Data() {
            lucifer.opacity = 0.90F;
            lucifer.effectOpacity = 0.94F;
        }
    }
}
