/*
 * Loads a single cosmetic definition from the take_over_kits JSON resources on every resource
 * reload and keeps it in a static field that get() returns, or null until a kit loads.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime feature kit for Take Over ({@code trnightmare:take_over_kits/feature_kit.json}).
 * A missing or unparseable kit leaves no kit loaded.
 */
public final class TakeOverKit extends SimpleJsonResourceReloadListener {
    /**
     * The listener keys entries by path with the folder and .json stripped, so this matches
     * take_over_kits/feature_kit.json in the trnightmare namespace.
     */
    public static final ResourceLocation KIT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "feature_kit");

    @Nullable
    private static CosmeticDef kit;

    public TakeOverKit() {
        super(new Gson(), "take_over_kits");
    }

    @Nullable
    public static CosmeticDef get() {
        return kit;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> entries, ResourceManager manager, ProfilerFiller profiler) {
        JsonElement json = entries.get(KIT);
        // A JSON array or primitive at that path counts the same as a missing file.
        if (json == null || !json.isJsonObject()) {
            kit = null;
            return;
        }
        try {
            kit = CosmeticDef.parse(KIT, json.getAsJsonObject());
            // This runs only after a successful parse; a missing or failed kit leaves the cache
            // untouched.
            CosmeticPartRenderer.clearAdjustCache();
        } catch (RuntimeException e) {
            // A parse failure is logged instead of rethrown, so the rest of the reload continues.
            TRNightmare.LOGGER.warn("Skipping Take Over feature kit: {}", e.getMessage());
            kit = null;
        }
    }
}
