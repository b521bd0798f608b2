/*
 * Loads racial progression trees as a datapack reload listener, in two steps. prepare reads the
 * raw JSON files through TrJsonReloadHelper. apply then parses each file with RacialTree.parse and
 * publishes the finished set as one read-only map. all and get read whichever map was published
 * last.
 */
package com.github.ixrotro.trnightmare.race.progression;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.data.TrJsonReloadHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * Server-wide registry of every racial progression tree, loaded from {@code data/<ns>/
 * trnightmare_racial_progression/*.json} each (re)load, keyed by file id. Trees that fail to
 * parse are logged and skipped.
 */
public final class RacialProgressionManager extends SimpleJsonResourceReloadListener {
    public static final RacialProgressionManager INSTANCE = new RacialProgressionManager();
    public static final String DIRECTORY = "trnightmare_racial_progression";

    private static final Gson GSON = new Gson();

    /**
     * The whole map is replaced in one write on each reload, and volatile makes the new map
     * visible to other threads. Before the first load the map is empty, so all() returns nothing
     * and get() returns null.
     */
    private volatile Map<ResourceLocation, RacialTree> trees = Map.of();

    private RacialProgressionManager() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        return TrJsonReloadHelper.loadJsonDirectory(GSON, manager, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        // Entries are sorted by the id's string form, so the order does not depend on how the
        // files were found: "a:z" comes before "b:a". The LinkedHashMap copy below keeps that
        // order for all().
        Map<ResourceLocation, RacialTree> built = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (Map.Entry<ResourceLocation, JsonElement> entry : jsons.entrySet()) {
            try {
                // A file whose root is not an object makes getAsJsonObject throw an
                // IllegalStateException. That is a RuntimeException too, so it is logged and
                // skipped like a parse error.
                built.put(entry.getKey(), RacialTree.parse(entry.getKey(), entry.getValue().getAsJsonObject()));
            } catch (RuntimeException ex) {
                TRNightmare.LOGGER.error("Skipping racial progression tree {}: {}", entry.getKey(), ex.getMessage());
            }
        }
        // The field is assigned only once, after every entry has been tried, so readers never see
        // a half-built map.
        this.trees = Collections.unmodifiableMap(new LinkedHashMap<>(built));
        TRNightmare.LOGGER.info("Loaded {} racial progression tree(s).", this.trees.size());
    }

    public Collection<RacialTree> all() {
        return this.trees.values();
    }

    public @Nullable RacialTree get(ResourceLocation id) {
        return this.trees.get(id);
    }
}
