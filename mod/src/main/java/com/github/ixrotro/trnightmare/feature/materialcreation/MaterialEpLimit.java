package com.github.ixrotro.trnightmare.feature.materialcreation;

import io.github.manasmods.tensura.data.existence.gear.GearExistenceData;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;

/**
 * Item-EP limit: marks gear whose existence data reaches more EP than the configured limit.
 * When evolutions count, the peak EP along the gear's evolution line
 * ({@link GearExistenceData#evolution()}) is measured, so a weak starter that evolves into
 * something stronger counts with its strongest form.
 *
 * <p>A limit of zero or less disables the check. Rebuilt together with
 * {@link MaterialCostCalculator}.
 */
public final class MaterialEpLimit {
    /** Items whose gear existence reaches more EP than the limit. */
    private static volatile Set<Item> overLimit = Set.of();

    private MaterialEpLimit() {
    }

    public static boolean exceeds(Item item) {
        return overLimit.contains(item);
    }

    public static void rebuild(MinecraftServer server) {
        double limit = MaterialCreationHelper.settings().maxItemEP;
        Optional<Registry<GearExistenceData>> registry =
                server.registryAccess().registry(TensuraCustomData.GEAR_EXISTENCE);
        // Clearing the set here disables the check completely.
        if (limit <= 0.0 || registry.isEmpty()) {
            overLimit = Set.of();
            return;
        }
        Map<ResourceLocation, GearExistenceData> byItem = new HashMap<>();
        for (GearExistenceData data : registry.get()) {
            // Keyed by gear id; if two entries share one, the later one wins.
            byItem.put(data.gear(), data);
        }
        boolean followEvolutions = MaterialCreationHelper.settings().maxItemEPCountsEvolutions;
        Set<Item> items = new HashSet<>();
        for (GearExistenceData data : byItem.values()) {
            // Strictly greater: gear exactly at the limit is not marked.
            if (peakEp(data, byItem, followEvolutions) > limit
                    && BuiltInRegistries.ITEM.containsKey(data.gear())) {
                items.add(BuiltInRegistries.ITEM.get(data.gear()));
            }
        }
        // The immutable copy is published in a single volatile write.
        overLimit = Set.copyOf(items);
    }

    /**
     * The highest {@code maxEP} of {@code start} and, when {@code followEvolutions}, of every
     * gear along its evolution line. The walk stops at a missing link or any repeat, so
     * cyclic data cannot hang the rebuild.
     */
    private static double peakEp(GearExistenceData start, Map<ResourceLocation, GearExistenceData> byItem,
                                 boolean followEvolutions) {
        // Starting at 0 means negative maxEP values never lower the peak.
        double peak = 0.0;
        Set<ResourceLocation> seen = new HashSet<>();
        GearExistenceData current = start;
        // seen.add returns false on a repeat; for example, a to b to a stops at the second a.
        while (current != null && seen.add(current.gear())) {
            peak = Math.max(peak, current.maxEP());
            if (!followEvolutions) {
                break;
            }
            // A missing evolution target ends the walk.
            current = current.evolution().map(byItem::get).orElse(null);
        }
        return peak;
    }
}
