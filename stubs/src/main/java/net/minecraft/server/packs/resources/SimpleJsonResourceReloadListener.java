// Stand-in for Minecraft's SimpleJsonResourceReloadListener: loads every JSON file of a data directory, then applies them.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;
    public SimpleJsonResourceReloadListener(Gson gson, String directory) { this.gson = gson; this.directory = directory; }
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : manager.listResources(directory, p -> p.getPath().endsWith(".json")).entrySet()) {
            String p = e.getKey().getPath();
            ResourceLocation id = e.getKey().withPath(p.substring(directory.length() + 1, p.length() - 5));
            try (Reader r = e.getValue().openAsReader()) { out.put(id, gson.fromJson(r, JsonElement.class)); }
            catch (IOException | RuntimeException ex) { System.err.println("Couldn't parse data file " + id + " from " + e.getKey() + ": " + ex); }
        }
        return out;
    }
    protected abstract void apply(Map<ResourceLocation, JsonElement> object, ResourceManager manager, ProfilerFiller profiler);
    /**
     * Passes ProfilerFiller.EMPTY to both steps, where the game hands in its reload profilers.
     */
    @Override public void reload(ResourceManager manager) { apply(prepare(manager, ProfilerFiller.EMPTY), manager, ProfilerFiller.EMPTY); }
}
