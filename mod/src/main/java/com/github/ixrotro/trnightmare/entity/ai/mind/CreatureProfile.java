/*
 * Holds one entity type's behaviour settings and builds them from a JSON object, using defaults
 * for absent keys. parse returns null when the element is not an object or lacks a parseable
 * entity id; otherwise it cleans personality weights, the food tag and the sleep schedule before
 * building the record. pick draws a personality id by weight, which CreatureMind uses the first
 * time a creature ticks. fallback supplies the same values parse uses when every optional key is
 * absent.
 */
package com.github.ixrotro.trnightmare.entity.ai.mind;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Datapack-authored behaviour for one entity type: which personalities it rolls,
 * what it eats, how fast its needs drain, when it sleeps and which of the shared
 * behaviours apply to it.
 */
public record CreatureProfile(ResourceLocation entity,
                              Map<ResourceLocation, Float> personalities,
                              @Nullable TagKey<Item> food,
                              float hungerRate,
                              float thirstRate,
                              int homeRadius,
                              Sleep sleeps,
                              boolean drinks,
                              boolean rescues,
                              boolean packs,
                              boolean raids,
                              boolean guards,
                              double personalSpace,
                              boolean hoards) {

    /**
     * Matches parse's defaults: rates 1, home radius 24, night sleep, drinking and guarding on,
     * personal space 2.5, the other flags off.
     */
    public static CreatureProfile fallback(ResourceLocation entity) {
        return new CreatureProfile(entity, Map.of(Personality.DEFAULT_ID, 1f), null,
                1f, 1f, 24, Sleep.NIGHT, true, false, false, false, true, 2.5, false);
    }

    public ResourceLocation pick(RandomSource random) {
        // Weighted draw: with weights 2 and 1 the total is 3; a roll of 2.4 leaves 0.4 after the
        // first and -0.6 after the second, choosing the second.
        float total = 0;
        for (float w : personalities.values()) {
            total += w;
        }
        // An empty map or all-zero weights give the default personality.
        if (total <= 0) {
            return Personality.DEFAULT_ID;
        }
        float roll = random.nextFloat() * total;
        for (var e : personalities.entrySet()) {
            roll -= e.getValue();
            if (roll <= 0) {
                return e.getKey();
            }
        }
        // Reached only if float rounding leaves the roll above zero; the map cannot be empty here,
        // since an empty map returned earlier.
        return personalities.keySet().iterator().next();
    }

    public enum Sleep {
        NIGHT, DAY, NEVER
    }

    public @Nullable TagKey<Item> food() {
        return food;
    }

    public static @Nullable CreatureProfile parse(JsonElement element) {
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject json = element.getAsJsonObject();
        var entity = json.has("entity") ? ResourceLocation.tryParse(json.get("entity").getAsString()) : null;
        if (entity == null) {
            return null;
        }

        // LinkedHashMap keeps the JSON order, which pick walks and falls back on.
        Map<ResourceLocation, Float> personalities = new LinkedHashMap<>();
        if (json.has("personalities")) {
            for (var e : json.getAsJsonObject("personalities").entrySet()) {
                var id = ResourceLocation.tryParse(e.getKey());
                if (id != null) {
                    // Unparseable ids are skipped and negative weights become 0.
                    personalities.put(id, Math.max(0, e.getValue().getAsFloat()));
                }
            }
        }
        // An absent or fully skipped map still yields the default personality at weight 1.
        if (personalities.isEmpty()) {
            personalities.put(Personality.DEFAULT_ID, 1f);
        }

        TagKey<Item> food = null;
        if (json.has("food")) {
            // A leading '#' is stripped, so "#ns:path" and "ns:path" name the same item tag.
            var tag = ResourceLocation.tryParse(json.get("food").getAsString().replace("#", ""));
            if (tag != null) {
                food = TagKey.create(Registries.ITEM, tag);
            }
        }

        Sleep sleeps = Sleep.NIGHT;
        if (json.has("sleeps")) {
            try {
                // Case-insensitive; any unknown value falls back to NIGHT.
                sleeps = Sleep.valueOf(json.get("sleeps").getAsString().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                sleeps = Sleep.NIGHT;
            }
        }

        // drinks and guards default to true when absent; rescues, packs, raids and hoards default
        // to false.
        return new CreatureProfile(entity,
                personalities,
                food,
                json.has("hunger_rate") ? json.get("hunger_rate").getAsFloat() : 1f,
                json.has("thirst_rate") ? json.get("thirst_rate").getAsFloat() : 1f,
                json.has("home_radius") ? json.get("home_radius").getAsInt() : 24,
                sleeps,
                !json.has("drinks") || json.get("drinks").getAsBoolean(),
                json.has("rescues") && json.get("rescues").getAsBoolean(),
                json.has("packs") && json.get("packs").getAsBoolean(),
                json.has("raids") && json.get("raids").getAsBoolean(),
                !json.has("guards") || json.get("guards").getAsBoolean(),
                json.has("personal_space") ? json.get("personal_space").getAsDouble() : 2.5,
                json.has("hoards") && json.get("hoards").getAsBoolean());
    }
}
