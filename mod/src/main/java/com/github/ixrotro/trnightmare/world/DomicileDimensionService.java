/*
 * Creates on demand two private dimensions per owner UUID, a base and a store, both built from the
 * trnightmare:domicile template stem. getOrCreateBase and getOrCreateStore only pick the key from
 * DomicileDimensions and share the private getOrCreate. getOrCreate returns a loaded level if
 * there is one, and otherwise registers a copied LevelStem under the key's ID and builds a
 * ServerLevel from server fields reached through getFieldByType. exists reports a loaded level
 * without creating one, and the spawn accessors return one arrival point shared by both kinds.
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
 * Bootstraps per-identity Domicile Base and Store dimensions.
 */
public final class DomicileDimensionService {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final ResourceLocation TEMPLATE_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "domicile");

    /**
     * Arrival at the centre of block x=31, z=5, with feet at y=106.
     */
    private static final double SPAWN_X = 31.5D;
    private static final double SPAWN_Y = 106.0D;
    private static final double SPAWN_Z = 5.5D;

    private DomicileDimensionService() {
    }

    public static ServerLevel getOrCreateBase(MinecraftServer server, UUID ownerId) {
        return getOrCreate(server, ownerId, DomicileDimensions.domicileBase(ownerId));
    }

    public static ServerLevel getOrCreateStore(MinecraftServer server, UUID ownerId) {
        return getOrCreate(server, ownerId, DomicileDimensions.domicileStore(ownerId));
    }

    /**
     * The base and the store differ only in worldKey. Each gets its own stem and level, but both
     * copy the same template.
     */
    private static ServerLevel getOrCreate(MinecraftServer server, UUID ownerId, ResourceKey<Level> worldKey) {
        ServerLevel level = server.getLevel(worldKey);
        if (level != null) {
            return level;
        }

        // Checks the NeoForge level map directly before building, because that map is what this
        // method writes into.
        Map<ResourceKey<Level>, ServerLevel> levels = server.forgeGetWorldMap();
        level = levels.get(worldKey);
        if (level != null) {
            return level;
        }

        Registry<LevelStem> stemRegistry = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM);
        ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, worldKey.location());
        LevelStem stem = stemRegistry.get(stemKey);
        // Reuses a stem already registered under this key, so the registry never receives the same
        // ID twice.
        if (stem == null) {
            ResourceKey<LevelStem> templateStemKey = ResourceKey.create(Registries.LEVEL_STEM, TEMPLATE_ID);
            LevelStem template = stemRegistry.get(templateStemKey);
            if (template == null) {
                throw new IllegalStateException("Cannot create domicile dimension: template stem " + TEMPLATE_ID + " is missing");
            }
            stem = new LevelStem(template.type(), template.generator());
            MappedRegistry<LevelStem> writable = (MappedRegistry<LevelStem>) stemRegistry;
            // A frozen MappedRegistry rejects new entries, so it is unfrozen only around this one
            // register call.
            writable.unfreeze();
            writable.register(stemKey, stem, RegistrationInfo.BUILT_IN);
            writable.freeze();
        }

        int spawnChunkRadius = server.getGameRules().getInt(GameRules.RULE_SPAWN_CHUNK_RADIUS);
        // The progress listener, executor and storage access are read by reflection from
        // MinecraftServer fields, and the listener is sized by the spawnChunkRadius game rule.
        ChunkProgressListener progress = getFieldByType(server, ChunkProgressListenerFactory.class).create(spawnChunkRadius);
        Executor executor = getFieldByType(server, Executor.class);
        LevelStorageSource.LevelStorageAccess storage = getFieldByType(server, LevelStorageSource.LevelStorageAccess.class);
        // The seed uses only ownerId, so an owner's base and store always get the same biome zoom
        // seed.
        long zoomSeed = BiomeManager.obfuscateSeed(
                ownerId.getMostSignificantBits() ^ ownerId.getLeastSignificantBits());

        // Wrapping the overworld's data makes this level follow the overworld's time and weather.
        DerivedLevelData levelData = new DerivedLevelData(
                server.getWorldData(),
                server.getWorldData().overworldData());

        // Takes no custom spawners and passes false so this level does not tick its own day time,
        // and it shares the overworld's random sequences.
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

        // Inserting before posting LevelEvent.Load means later lookups already find this instance.
        // markWorldsDirty flags that the server's level collection changed.
        levels.put(worldKey, level);
        server.markWorldsDirty();
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        LOGGER.info("Created domicile dimension {}", worldKey.location());
        return level;
    }

    /**
     * Sees only loaded levels and never creates one. A stem left in the registry without a level
     * still counts as absent.
     */
    public static boolean exists(MinecraftServer server, UUID ownerId, boolean store) {
        ResourceKey<Level> key = store ? DomicileDimensions.domicileStore(ownerId) : DomicileDimensions.domicileBase(ownerId);
        return server.getLevel(key) != null;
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
     * Returns the first non-null field value among MinecraftServer's own declared fields whose
     * type fits, and throws IllegalStateException when none does.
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
