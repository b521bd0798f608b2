// Stand-in for Minecraft's DataProvider: generates data files.
package net.minecraft.data;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public interface DataProvider {
    CompletableFuture<?> run(CachedOutput output);
    String getName();
    @FunctionalInterface
    interface Factory<T extends DataProvider> { T create(PackOutput output); }

    /** Writes the JSON, pretty-printed, to the path. */
    static CompletableFuture<?> saveStable(CachedOutput output, JsonElement json, Path path) {
        try {
            // Keeps key order and writes on the calling thread; Minecraft sorts keys and writes
            // off-thread.
            output.writeIfNeeded(path, new GsonBuilder().setPrettyPrinting().create().toJson(json).getBytes(StandardCharsets.UTF_8));
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
