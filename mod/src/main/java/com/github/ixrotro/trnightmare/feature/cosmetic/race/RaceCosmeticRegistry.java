/*
 * Loads race cosmetic definitions from data-pack JSON under FOLDER on each resource reload. apply
 * drops entries whose "requires_mods" names a mod that isn't loaded, turns the rest into id→JSON
 * strings, and hands them to load. load parses them with parseAll (bad entries are skipped) and
 * then swaps in three views together: the sorted list, an id index and the raw JSON of each kept
 * entry. The shared INSTANCE serves all, get and sources from whatever the last load installed.
 */
package com.github.ixrotro.trnightmare.feature.cosmetic.race;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class RaceCosmeticRegistry extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();

    /** Data pack folder: {@code data/<namespace>/trnightmare_cosmetics/*.json}. */
    public static final String FOLDER = "trnightmare_cosmetics";

    /** Sheet order for the curated groups; anything else sorts after, by name. */
    public static final List<String> SECTION_ORDER = List.of(
        "Goddess Clan", "Fairy Clan", "Demon Clan", "Beastfolk", "Daemon",
        "Elf", "Goblin", "Harpy", "Lizardman", "Merfolk", "Mystic Fox",
        "Oni", "Slime", "Wight", "Insect");

    /**
     * Listed sections sort by their index; every unlisted section gets 15 and falls behind them,
     * ordered by name, then by order, then by id. Example: "Oni" is 11, while "Angel" and "Zombie"
     * both get 15, and Angel sorts first.
     */
    public static final Comparator<CosmeticDef> ORDER = Comparator
            .comparingInt((CosmeticDef d) -> {
                int i = SECTION_ORDER.indexOf(d.section());
                return i < 0 ? SECTION_ORDER.size() : i;
            })
            .thenComparing(CosmeticDef::section)
            .thenComparingInt(CosmeticDef::order)
            .thenComparing(d -> d.id().toString());

    public static final RaceCosmeticRegistry INSTANCE = new RaceCosmeticRegistry();

    /**
     * load replaces these with new collections rather than mutating them; before the first reload
     * they are empty.
     */
    private List<CosmeticDef> defs = List.of();
    private Map<ResourceLocation, CosmeticDef> byId = Map.of();
    // the raw json that produced each kept entry
    private Map<String, String> sources = Map.of();

    private RaceCosmeticRegistry() {
        super(GSON, FOLDER);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> object, ResourceManager resourceManager, ProfilerFiller profiler) {
        // entries listing a mod in "requires_mods" that isn't loaded are dropped whole
        Map<String, String> raw = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : object.entrySet()) {
            // JSON that is not an object is skipped without a warning.
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            try {
                if (modsPresent(e.getValue().getAsJsonObject())) {
                    raw.put(e.getKey().toString(), e.getValue().toString());
                }
            } catch (RuntimeException error) {
                // a malformed "requires_mods" skips only this entry
                TRNightmare.LOGGER.warn("Skipping invalid race cosmetic {}", e.getKey(), error);
            }
        }
        load(raw);
        TRNightmare.LOGGER.info("Loaded {} race cosmetics", this.defs.size());
    }

    /**
     * A "requires_mods" that is not an array of strings throws here, and apply catches it.
     */
    private static boolean modsPresent(JsonObject json) {
        if (!json.has("requires_mods")) {
            return true;
        }
        // An empty array counts as satisfied.
        for (JsonElement mod : json.getAsJsonArray("requires_mods")) {
            if (!ModList.get().isLoaded(mod.getAsString())) {
                return false;
            }
        }
        return true;
    }

    /** Replace the catalog wholesale. */
    public void load(Map<String, String> raw) {
        List<CosmeticDef> parsed = parseAll(raw);
        Map<ResourceLocation, CosmeticDef> index = new LinkedHashMap<>();
        Map<String, String> kept = new LinkedHashMap<>();
        for (CosmeticDef def : parsed) {
            index.put(def.id(), def);
            kept.put(def.id().toString(), raw.get(def.id().toString()));
        }
        this.defs = parsed;
        this.byId = index;
        this.sources = kept;
    }

    /** Pure parse of raw id->json, sorted in sheet order. */
    public static List<CosmeticDef> parseAll(Map<String, String> raw) {
        List<CosmeticDef> parsed = new ArrayList<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            // Keys that do not parse as resource locations are dropped without logging.
            ResourceLocation id = ResourceLocation.tryParse(e.getKey());
            if (id == null) {
                continue;
            }
            try {
                parsed.add(CosmeticDef.parse(id, GSON.fromJson(e.getValue(), JsonObject.class)));
            } catch (RuntimeException error) {
                // a bad entry is skipped
                TRNightmare.LOGGER.warn("Skipping invalid race cosmetic {}", id, error);
            }
        }
        parsed.sort(ORDER);
        // The result is an immutable copy, so all() can hand it out directly.
        return List.copyOf(parsed);
    }

    /** Every loaded cosmetic in sheet order. */
    public List<CosmeticDef> all() {
        return this.defs;
    }

    @Nullable
    public CosmeticDef get(ResourceLocation id) {
        return this.byId.get(id);
    }

    /** The raw json per id, exactly as loaded. */
    public Map<String, String> sources() {
        return this.sources;
    }
}
