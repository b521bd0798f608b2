/*
 * Builds one private dimension per player UUID on demand and returns the existing one on later
 * calls. getOrCreate first looks for a loaded level. Otherwise it makes sure a LevelStem exists
 * under the same ID by copying the trnightmare:carcosa template's type and generator into the stem
 * registry. It then builds a ServerLevel from server internals read by reflection through
 * getFieldByType, adds it to the server's level map and posts a load event. The spawn accessors
 * expose a fixed arrival point for callers that move players in.
 */
package com.github.ixrotro.trnightmare.world;

import com.google.common.collect.ImmutableList;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * Creates and looks up per-player Carcosa dimensions.
 *
 * <p>Per-player dimension IDs are registered at runtime via a {@link LevelStem} built from
 * the shared {@code trnightmare:carcosa} template.
 */
public final class CarcosaDimensionService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Template stem cloned for each player's Carcosa world (dimension_type + generator only). */
    public static final ResourceLocation TEMPLATE_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "carcosa");

    private static final int FLOOR_BLOCK_LAYERS = 128;
    /** Entrance point; feet at y=64. */
    private static final double SPAWN_X = 0.5D;
    private static final double SPAWN_Z = 0.5D;
    private static final double SPAWN_Y = 64.0D;

    private CarcosaDimensionService() {
    }

    /**
     * Returns the same ServerLevel for a given UUID once it has been created. Throws
     * IllegalStateException if the template stem is missing or a needed server field cannot be
     * found.
     */
    public static ServerLevel getOrCreate(MinecraftServer server, UUID ownerId) {
        ResourceKey<Level> worldKey = NightmareDimensions.carcosa(ownerId);
        ServerLevel level = server.getLevel(worldKey);
        if (level != null) {
            return level;
        }

        // The second lookup reads the NeoForge level map directly, which is the same map this
        // method inserts into.
        Map<ResourceKey<Level>, ServerLevel> levels = server.forgeGetWorldMap();
        level = levels.get(worldKey);
        if (level != null) {
            return level;
        }

        Registry<LevelStem> stemRegistry = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM);
        ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, worldKey.location());
        // A stem left registered by an earlier creation is reused rather than registered twice.
        LevelStem stem = stemRegistry.get(stemKey);
        if (stem == null) {
            LevelStem template = stemRegistry.get(ResourceKey.create(Registries.LEVEL_STEM, TEMPLATE_ID));
            if (template == null) {
                throw new IllegalStateException("Cannot create Carcosa: template stem " + TEMPLATE_ID + " is missing");
            }
            // Only the template's dimension type and generator are copied into the new stem.
            stem = new LevelStem(template.type(), template.generator());
            MappedRegistry<LevelStem> writable = (MappedRegistry<LevelStem>) stemRegistry;
            // Registering into a frozen MappedRegistry throws, so the registry is opened for this
            // one entry and frozen again straight after.
            writable.unfreeze();
            writable.register(stemKey, stem, RegistrationInfo.BUILT_IN);
            writable.freeze();
        }

        int spawnChunkRadius = server.getGameRules().getInt(GameRules.RULE_SPAWN_CHUNK_RADIUS);
        // The executor, storage access and progress-listener factory come from MinecraftServer
        // fields through reflection, and the listener is sized by the spawnChunkRadius game rule.
        ChunkProgressListener progress = getFieldByType(server, ChunkProgressListenerFactory.class).create(spawnChunkRadius);
        Executor executor = getFieldByType(server, Executor.class);
        LevelStorageSource.LevelStorageAccess storage =
                getFieldByType(server, LevelStorageSource.LevelStorageAccess.class);

        // XOR of the UUID's two 64-bit halves, hashed by BiomeManager, so a given player always
        // gets the same biome zoom seed.
        long zoomSeed = BiomeManager.obfuscateSeed(
                ownerId.getMostSignificantBits() ^ ownerId.getLeastSignificantBits());

        // DerivedLevelData wraps the overworld's data, so this level reads time and weather from
        // the overworld instead of keeping its own.
        DerivedLevelData levelData = new DerivedLevelData(
                server.getWorldData(),
                server.getWorldData().overworldData());

        // After the seed come an empty custom-spawner list, false so this level does not advance
        // its own clock, and the overworld's random sequences.
        level = new ServerLevel(
                server,
                executor,
                storage,
                levelData,
                worldKey,
                stem,
                progress,
                server.getWorldData().isDebugWorld(),
                zoomSeed,
                ImmutableList.of(),
                false,
                server.overworld().getRandomSequences());

        // The map entry makes later calls return this instance, and markWorldsDirty signals that
        // the level collection changed through this direct insert.
        levels.put(worldKey, level);
        server.markWorldsDirty();
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        LOGGER.info("Created Carcosa dimension {}", worldKey.location());
        return level;
    }

    public static double spawnX() {
        return SPAWN_X;
    }

    public static double spawnY() {
        return SPAWN_Y;
    }

    public static double spawnZ() {
        return SPAWN_Z;
    }

    /**
     * Scans only fields declared on MinecraftServer itself, in reflection order, and returns the
     * first non-null value whose field type fits the requested type. Null matches are skipped, and
     * throws IllegalStateException if nothing matches.
     */
    private static <T> T getFieldByType(MinecraftServer server, Class<T> type) {
        for (Field field : MinecraftServer.class.getDeclaredFields()) {
            if (!type.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(server);
                if (value != null) {
                    return type.cast(value);
                }
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException("Cannot read MinecraftServer field " + field.getName(), ex);
            }
        }
        throw new IllegalStateException("No MinecraftServer field assignable to " + type.getName());
    }
}
