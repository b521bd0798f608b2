/*
 * Keeps a name-to-model table rebuilt on every resource reload from the JSON files under
 * block_models. Each reload filters and parses the entries into a fresh map and then replaces the
 * static table in one assignment. get reads whichever table is current.
 */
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
 * Loads the template models (block_models/&lt;id&gt;.json in the trnightmare namespace)
 * that the siege-block renderers draw. Files that fail to parse are skipped with a warning.
 */
public final class NationBlockModels extends SimpleJsonResourceReloadListener {

    /**
     * Starts as an empty immutable map, so get returns null until the first reload finishes.
     */
    private static Map<String, CosmeticDef> models = Map.of();

    public NationBlockModels() {
        super(new Gson(), "block_models");
    }

    /** The loaded template model for {@code id}, or null if absent. */
    @Nullable
    public static CosmeticDef get(String id) {
        // Keys are resource paths with the directory and extension removed;
        // block_models/siege_tower.json gives "siege_tower".
        return models.get(id);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> entries,
                         ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<String, CosmeticDef> parsed = new HashMap<>();
        for (var entry : entries.entrySet()) {
            // Entries from other namespaces, and JSON that is an array or a primitive, are skipped
            // without any warning.
            if (!entry.getKey().getNamespace().equals("trnightmare")
                    || !entry.getValue().isJsonObject()) {
                continue;
            }
            // Only RuntimeException is caught, per entry, so one bad file does not stop the others
            // from loading.
            try {
                parsed.put(entry.getKey().getPath(),
                        CosmeticDef.parse(entry.getKey(), entry.getValue().getAsJsonObject()));
            } catch (RuntimeException ex) {
                TRNightmare.LOGGER.warn("Skipping block model {}: {}",
                        entry.getKey(), ex.getMessage());
            }
        }
        // The map is built privately and then published as an immutable copy, so readers see
        // either the whole old table or the whole new one.
        models = Map.copyOf(parsed);
    }
}
