/*
 * Creates a Prison Realm ServerLevel for one owner at runtime, on first request. getOrCreate
 * returns a level already known to the server. Otherwise it registers a LevelStem copied from the
 * template stem and reads server internals by field type through getFieldByType. It then builds a
 * level that takes its properties from the overworld, inserts it into the server's world map and
 * posts a load event. The spawn accessors expose fixed coordinates for placing entrants.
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
 * Creates per-player Prison Realm levels from {@link #TEMPLATE_ID} at runtime.
 */
public final class PrisonRealmDimensionService {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final ResourceLocation TEMPLATE_ID =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "prison_realm");

    /**
     * BUILD_TOP_Y works out to 128 + 191 = 319.
     */
    public static final int FLOOR_BLOCK_LAYERS = 128;
    public static final int BUILD_TOP_Y = FLOOR_BLOCK_LAYERS + 191;

    private static final double SPAWN_X = 0.5;
    private static final double SPAWN_Z = 0.5;
    private static final double SPAWN_Y = 66.0;

    private PrisonRealmDimensionService() {
    }

    public static ServerLevel getOrCreate(MinecraftServer server, UUID ownerId) {
        ResourceKey<Level> worldKey = NightmareDimensions.prisonRealm(ownerId);
        ServerLevel existing = server.getLevel(worldKey);
        if (existing != null) {
            return existing;
        }

        // The world map is kept in hand because the new level is put into it at the end.
        Map<ResourceKey<Level>, ServerLevel> map = server.forgeGetWorldMap();
        ServerLevel cached = map.get(worldKey);
        if (cached != null) {
            return cached;
        }

        Registry<LevelStem> stemRegistry = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM);
        // The stem key reuses the level key's location, so each owner gets a stem named like the
        // level.
        ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, worldKey.location());
        LevelStem stem = stemRegistry.get(stemKey);
        if (stem == null) {
            // Creation requires the template stem to exist in the registry; without it the call
            // fails with an exception instead of building a level.
            ResourceKey<LevelStem> templateStemKey = ResourceKey.create(Registries.LEVEL_STEM, TEMPLATE_ID);
            LevelStem template = stemRegistry.get(templateStemKey);
            if (template == null) {
                throw new IllegalStateException(
                    "Cannot create prison realm: template stem " + TEMPLATE_ID + " is missing"
                );
            }
            // The copy shares the template's dimension type and chunk generator, so every prison
            // realm generates like the template.
            stem = new LevelStem(template.type(), template.generator());
            // This assumes the stem registry is a MappedRegistry; it is unfrozen only for this one
            // registration and frozen again right after.
            MappedRegistry<LevelStem> writable = (MappedRegistry<LevelStem>) stemRegistry;
            writable.unfreeze();
            writable.register(stemKey, stem, RegistrationInfo.BUILT_IN);
            writable.freeze();
        }

        // The progress listener is sized by the server's spawn chunk radius game rule.
        int spawnChunkRadius = server.getGameRules().getInt(GameRules.RULE_SPAWN_CHUNK_RADIUS);
        ChunkProgressListener progress = getFieldByType(server, ChunkProgressListenerFactory.class)
            .create(spawnChunkRadius);
        // When several MinecraftServer fields are Executors, the first non-null one in declaration
        // order is used.
        Executor executor = getFieldByType(server, Executor.class);
        LevelStorageSource.LevelStorageAccess storage =
            getFieldByType(server, LevelStorageSource.LevelStorageAccess.class);

        long zoomSeed = BiomeManager.obfuscateSeed(ownerId.getMostSignificantBits() ^ ownerId.getLeastSignificantBits());
        // DerivedLevelData reads its level properties from the overworld's data instead of keeping
        // its own.
        DerivedLevelData levelData = new DerivedLevelData(
            server.getWorldData(),
            server.getWorldData().overworldData()
        );
        // The arguments pass no custom spawners and tickTime false, and the level shares the
        // overworld's random sequences.
        ServerLevel created = new ServerLevel(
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
            server.overworld().getRandomSequences()
        );
        // Inserting into the world map is what lets later getLevel calls return this level, after
        // which the server's world set is marked changed.
        map.put(worldKey, created);
        server.markWorldsDirty();
        // Posting the load event lets listeners handle this level like any other loaded level.
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(created));
        LOGGER.info("Created prison realm dimension {}", worldKey.location());
        return created;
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
     * Scans only fields declared directly on MinecraftServer and skips null values; it throws when
     * no field both matches and holds a value.
     */
    private static <T> T getFieldByType(MinecraftServer server, Class<T> type) {
        for (Field field : MinecraftServer.class.getDeclaredFields()) {
            if (!type.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(server);
                if (value == null) {
                    continue;
                }
                return type.cast(value);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Cannot read MinecraftServer field " + field.getName(), exception);
            }
        }
        throw new IllegalStateException("No MinecraftServer field assignable to " + type.getName());
    }
}
