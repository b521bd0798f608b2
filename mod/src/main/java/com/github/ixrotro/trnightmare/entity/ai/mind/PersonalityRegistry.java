package com.github.ixrotro.trnightmare.entity.ai.mind;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.data.TrJsonReloadHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;

/**
 * Server-side registry of data-driven minds.
 *
 * <p>Loads two directories:
 * <ul>
 *   <li>{@link #PERSONALITIES} -- {@code data/<ns>/trnightmare_personalities/*.json} -&gt; {@link Personality}</li>
 *   <li>{@link #PROFILES} -- {@code data/<ns>/trnightmare_creature_profiles/*.json} -&gt; {@link CreatureProfile}</li>
 * </ul>
 *
 * <p>Lookups never return null: an unknown personality id falls back to
 * {@link Personality#DEFAULT}, and an unlisted entity type gets a generated
 * profile ({@link CreatureProfile#fallback}).
 */
public final class PersonalityRegistry extends SimpleJsonResourceReloadListener {

    public static final PersonalityRegistry INSTANCE = new PersonalityRegistry();

    private static final Gson GSON = new Gson();
    private static final String PERSONALITIES = "trnightmare_personalities";
    private static final String PROFILES = "trnightmare_creature_profiles";

    /**
     * Volatile so lookups on other threads see a reload's maps once apply assigns them.
     */
    private volatile Map<ResourceLocation, Personality> personalities = Map.of();
    private volatile Map<ResourceLocation, CreatureProfile> profiles = Map.of();

    private PersonalityRegistry() {
        super(GSON, PERSONALITIES);
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        // Only the personality directory is read here; profiles are read later in apply.
        return TrJsonReloadHelper.loadJsonDirectory(GSON, manager, PERSONALITIES);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Personality> built = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : jsons.entrySet()) {
            try {
                Personality parsed = Personality.parse(entry.getKey(), entry.getValue());
                if (parsed != null) built.put(entry.getKey(), parsed);
            } catch (RuntimeException e) {
                TRNightmare.LOGGER.warn("Bad personality {}: {}", entry.getKey(), e.getMessage());
            }
        }

        // Profiles are keyed by the entity they describe, not by file name.
        Map<ResourceLocation, CreatureProfile> builtProfiles = new HashMap<>();
        // This directory is read during apply, not during prepare.
        for (Map.Entry<ResourceLocation, JsonElement> entry :
                TrJsonReloadHelper.loadJsonDirectory(GSON, manager, PROFILES).entrySet()) {
            try {
                CreatureProfile parsed = CreatureProfile.parse(entry.getValue());
                // Two files for the same entity collide; the one iterated last replaces the other.
                if (parsed != null) builtProfiles.put(parsed.entity(), parsed);
            } catch (RuntimeException e) {
                TRNightmare.LOGGER.warn("Bad creature profile {}: {}", entry.getKey(), e.getMessage());
            }
        }

        // Immutable maps are swapped in only after all parsing. The two fields change one after
        // the other, so a reader can briefly see new personalities with old profiles.
        personalities = Map.copyOf(built);
        profiles = Map.copyOf(builtProfiles);
    }

    /** The personality, or {@link Personality#DEFAULT} if the id is unknown. */
    public Personality personality(ResourceLocation id) {
        return personalities.getOrDefault(id, Personality.DEFAULT);
    }

    /** The creature's profile, or a generated fallback. */
    public CreatureProfile profile(EntityType<?> type) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        CreatureProfile profile = profiles.get(key);
        // The fallback is not stored, so each call for an unlisted type returns a fresh one.
        return profile != null ? profile : CreatureProfile.fallback(key);
    }
}
