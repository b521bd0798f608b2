/*
 * Creates, while the server runs, a per-owner ServerLevel for the imaginary space, cloned from a
 * template LevelStem. getOrCreate returns an already loaded level if there is one. Otherwise it
 * registers a stem for the owner's key by briefly unfreezing the LEVEL_STEM registry, builds the
 * level from server internals found by reflection on field type, adds it to the world map and
 * posts the level load event. The spawn point is a fixed set of constants exposed through
 * accessors.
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

public final class ImaginarySpaceDimensionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The stem copied for each new owner; getOrCreate throws if no stem with this id is
     * registered.
     */
    public static final ResourceLocation TEMPLATE_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "imaginary_space");

    private static final double SPAWN_X = 0.5D;
    private static final double SPAWN_Z = 0.5D;
    /**
     * The X and Z values of 0.5 place the spawn at the center of block column 0, 0.
     */
    private static final double SPAWN_Y = 256.0D;

    private ImaginarySpaceDimensionService() {
    }

    public static ServerLevel getOrCreate(MinecraftServer server, UUID ownerId) {
        ResourceKey<Level> worldKey = NightmareDimensions.imaginarySpace(ownerId);
        ServerLevel existing = server.getLevel(worldKey);
        if (existing != null) {
            return existing;
        }

        // Second check on NeoForge's world map, the same map the new level is added to below.
        Map<ResourceKey<Level>, ServerLevel> map = server.forgeGetWorldMap();
        ServerLevel cached = map.get(worldKey);
        if (cached != null) {
            return cached;
        }

        Registry<LevelStem> stemRegistry = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM);
        ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, worldKey.location());
        LevelStem stem = stemRegistry.get(stemKey);
        // A stem already registered under this key is reused, so each key is registered once.
        if (stem == null) {
            ResourceKey<LevelStem> templateStemKey = ResourceKey.create(Registries.LEVEL_STEM, TEMPLATE_ID);
            LevelStem template = stemRegistry.get(templateStemKey);
            if (template == null) {
                throw new IllegalStateException("Cannot create imaginary space: template stem " + TEMPLATE_ID + " is missing");
            }

            // The new stem shares the template's dimension type and generator objects.
            stem = new LevelStem(template.type(), template.generator());
            MappedRegistry<LevelStem> writable = (MappedRegistry<LevelStem>) stemRegistry;
            // The registry is frozen after startup, so it must be unfrozen to register the stem
            // and frozen again afterwards. The cast assumes the registry is a MappedRegistry.
            writable.unfreeze();
            writable.register(stemKey, stem, RegistrationInfo.BUILT_IN);
            writable.freeze();
        }

        int spawnChunkRadius = server.getGameRules().getInt(GameRules.RULE_SPAWN_CHUNK_RADIUS);
        // The game rule's spawn chunk radius sizes the progress listener.
        ChunkProgressListener progress = getFieldByType(server, ChunkProgressListenerFactory.class).create(spawnChunkRadius);
        Executor executor = getFieldByType(server, Executor.class);
        LevelStorageSource.LevelStorageAccess storage = getFieldByType(server, LevelStorageSource.LevelStorageAccess.class);
        long zoomSeed = BiomeManager.obfuscateSeed(ownerId.getMostSignificantBits() ^ ownerId.getLeastSignificantBits());
        // Wraps the overworld's level data instead of creating separate data for this level.
        DerivedLevelData levelData = new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData());
        // The empty list means no custom spawners, and false means this level does not advance
        // time itself.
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

        // The level is added before the load event is posted, so listeners can already find it;
        // markWorldsDirty makes the server rebuild its cached level list to include it.
        map.put(worldKey, created);
        server.markWorldsDirty();
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(created));
        LOGGER.info("Created imaginary space dimension {}", worldKey.location());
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
     * Returns the first non-null value among the fields declared directly on MinecraftServer whose
     * type is assignable to type. It throws IllegalStateException if none is found or a field
     * cannot be read.
     */
    private static <T> T getFieldByType(MinecraftServer server, Class<T> type) {
        for (Field field : MinecraftServer.class.getDeclaredFields()) {
            if (!type.isAssignableFrom(field.getType())) {
                continue;
            }

            try {
                field.setAccessible(true);
                Object value = field.get(server);
                // A matching field that is still null is skipped, and the search goes on.
                if (value == null) {
                    continue;
                }
                return (T) value;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read MinecraftServer field " + field.getName(), e);
            }
        }

        throw new IllegalStateException("No MinecraftServer field assignable to " + type.getName());
    }
}
