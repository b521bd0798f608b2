/*
 * Scans one datapack directory for JSON files and maps each to an id built from its namespace and
 * its path inside the directory without ".json". Each file is parsed on its own; empty or
 * malformed files are logged and skipped so one bad file does not stop the scan. A repeated id
 * replaces the earlier value and logs a warning.
 */
package com.github.ixrotro.trnightmare.data;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

/**
 * Loads per-file JSON from a datapack directory.
 */
public final class TrJsonReloadHelper {
    private TrJsonReloadHelper() {}

    public static Map<ResourceLocation, JsonElement> loadJsonDirectory(Gson gson, ResourceManager manager, String directory) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();

        Map<ResourceLocation, Resource> files =
                manager.listResources(directory, p -> p.getPath().endsWith(".json"));

        for (var e : files.entrySet()) {
            ResourceLocation path = e.getKey(); // namespace:<dir>/<sub>.json
            Resource res = e.getValue();

            // Example: directory "skill_evolution" and location
            // foo:skill_evolution/fire/ember.json (length 31) give prefixLen 16 and substring(16,
            // 26), which is "fire/ember", so the id is foo:fire/ember.
            ResourceLocation id = idForFile(directory, path);
            if (id == null) continue;

            // try-with-resources closes the reader even when parsing throws.
            try (Reader reader = res.openAsReader()) {
                JsonElement el = GsonHelper.fromJson(gson, reader, JsonElement.class);
                if (el == null) {
                    TRNightmare.LOGGER.error("Skipping empty datapack JSON {} (id {})", path, id);
                    continue;
                }
                JsonElement prev = out.put(id, el);
                if (prev != null) {
                    TRNightmare.LOGGER.warn("Duplicate JSON id {} from {}", id, path);
                }
            } catch (IOException | RuntimeException ex) {
                // Covers I/O errors on open or read and Gson errors on malformed text; the loop
                // then goes on to the next file.
                TRNightmare.LOGGER.error("Could not parse JSON {} (id {})", path, id, ex);
            }
        }

        return out;
    }

    // Strips the "<dir>/" prefix and ".json" suffix; null when no id path would remain.
    private static ResourceLocation idForFile(String directory, ResourceLocation fileLocation) {
        String path = fileLocation.getPath();
        int prefixLen = directory.length() + 1;
        // Requires at least one character between prefix and suffix: "skill_evolution/.json" has
        // length 21, equal to 16 + 5, so it returns null. The prefix itself is assumed, not
        // checked.
        if (path.length() <= prefixLen + JSON_SUFFIX_LEN) {
            return null;
        }

        String idPath = path.substring(prefixLen, path.length() - JSON_SUFFIX_LEN);
        return ResourceLocation.fromNamespaceAndPath(fileLocation.getNamespace(), idPath);
    }

    private static final int JSON_SUFFIX_LEN = ".json".length();
}
