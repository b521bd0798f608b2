package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * Loads data-driven {@link CosmeticDef} armor models from JSON under
 * {@code armor_models/}, keyed by the item id of the piece.
 *
 * <p>Files are parsed defensively (a malformed model is skipped and logged)
 * and the maps are swapped in whole once loading finishes.
 */
public final class ArmorModels extends SimpleJsonResourceReloadListener {

    /**
     * Both maps start empty, so lookups return null until the first reload finishes. A reload
     * replaces each map whole and never edits it in place.
     */
    private static Map<ResourceLocation, CosmeticDef> models = Map.of();
    private static Map<ResourceLocation, String> busts = Map.of();

    public ArmorModels() {
        // Entry keys come from each JSON file's path under armor_models, and are used as item ids.
        super(new Gson(), "armor_models");
    }

    /** The cosmetic model for an armor piece, or {@code null} when it ships none. */
    public static @Nullable CosmeticDef get(ResourceLocation itemId) {
        return models.get(itemId);
    }

    /** The {@code "bust"} color spec for an armor piece, or {@code null} when it ships none. */
    public static @Nullable String bust(ResourceLocation itemId) {
        return busts.get(itemId);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> entries,
                         ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, CosmeticDef> loaded = new HashMap<>();
        Map<ResourceLocation, String> bustSpecs = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : entries.entrySet()) {
            // Entries that are not JSON objects are dropped without a log line.
            if (!entry.getValue().isJsonObject()) continue;
            try {
                loaded.put(entry.getKey(), CosmeticDef.parse(entry.getKey(), entry.getValue().getAsJsonObject()));
                // The model is stored before the bust is read. A "bust" value that fails to read
                // is logged, but the parsed model stays loaded without a bust.
                if (entry.getValue().getAsJsonObject().has("bust")) {
                    bustSpecs.put(entry.getKey(), entry.getValue().getAsJsonObject().get("bust").getAsString());
                }
            } catch (RuntimeException ex) {
                TRNightmare.LOGGER.warn("Skipping armor model {}: {}", entry.getKey(), ex.getMessage());
            }
        }
        // Immutable copies are installed only after every entry is processed, so readers never see
        // a half-loaded set.
        models = Map.copyOf(loaded);
        busts = Map.copyOf(bustSpecs);
    }
}
