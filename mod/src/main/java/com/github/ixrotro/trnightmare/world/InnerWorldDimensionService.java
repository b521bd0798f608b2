/*
 * Builds, at runtime, one server level per player from a shared template level stem, or returns
 * the one the server already holds. It keeps each such level's world border centred at the origin,
 * with a width taken from the configured chunk radius. Building a level needs server internals
 * that are read by reflection: the chunk progress listener factory, the executor and the storage
 * access. The fixed spawn coordinates are exposed for the teleport into the level.
 */
package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareCommonSkillConfig;
import com.google.common.collect.ImmutableList;
import com.mojang.logging.LogUtils;

import io.github.manasmods.manascore.config.ConfigRegistry;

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
 * Inner World: creates a per-player {@link ServerLevel} at runtime from the template
 * level stem and keeps its world border sized to the configured chunk radius.
 */
public final class InnerWorldDimensionService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Level stem used as the template for every inner world. */
    public static final ResourceLocation TEMPLATE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "inner_world");

    public static final int FLOOR_BLOCK_LAYERS = 128;
    public static final int BUILD_TOP_Y = 319;
    /**
     * Spawn is the centre of block (0, 66, 0), in the middle of the border centred at the origin.
     */
    private static final double SPAWN_X = 0.5D;
    private static final double SPAWN_Z = 0.5D;
    private static final double SPAWN_Y = 66.0D;

    private InnerWorldDimensionService() {
    }

    /**
     * Checks the server's level lookup, then the NeoForge world map, and only then builds a new
     * level. Every path reapplies the border, so a changed config radius takes effect on the next
     * access.
     */
    public static ServerLevel getOrCreate(MinecraftServer server, UUID ownerId) {
        ResourceKey<Level> worldKey = NightmareDimensions.innerWorld(ownerId);
        ServerLevel existing = server.getLevel(worldKey);
        if (existing != null) {
            applyBorder(existing);
            return existing;
        }
        var cached = server.forgeGetWorldMap();
        ServerLevel forged = cached.get(worldKey);
        if (forged != null) {
            applyBorder(forged);
            return forged;
        }

        // If no stem exists under this player's dimension id, one sharing the template's dimension
        // type and generator is registered, with the registry unfrozen just for the insert. Throws
        // if the template stem is missing.
        Registry<LevelStem> stemRegistry = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM);
        ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, worldKey.location());
        LevelStem stem = stemRegistry.get(stemKey);
        if (stem == null) {
            ResourceKey<LevelStem> templateKey = ResourceKey.create(Registries.LEVEL_STEM, TEMPLATE_ID);
            LevelStem template = stemRegistry.get(templateKey);
            if (template == null) {
                throw new IllegalStateException("Cannot create inner world: template stem " + TEMPLATE_ID + " is missing");
            }
            stem = new LevelStem(template.type(), template.generator());
            @SuppressWarnings("unchecked")
            MappedRegistry<LevelStem> mappedStems = (MappedRegistry<LevelStem>) stemRegistry;
            mappedStems.unfreeze();
            mappedStems.register(stemKey, stem, RegistrationInfo.BUILT_IN);
            mappedStems.freeze();
        }

        int spawnChunkRadius = server.getGameRules().getInt(GameRules.RULE_SPAWN_CHUNK_RADIUS);
        ChunkProgressListener progressListener = getFieldByType(server, ChunkProgressListenerFactory.class)
                .create(spawnChunkRadius);
        Executor executor = getFieldByType(server, Executor.class);
        LevelStorageSource.LevelStorageAccess storageSource = getFieldByType(server,
                LevelStorageSource.LevelStorageAccess.class);
        // XOR of the owner UUID's two halves, passed through BiomeManager's seed function; the
        // same UUID always yields the same seed.
        long obfuscatedSeed = BiomeManager.obfuscateSeed(ownerId.getMostSignificantBits() ^ ownerId.getLeastSignificantBits());
        // Wraps the overworld data, as vanilla does for non-overworld levels.
        var derivedLevelData = new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData());

        // No custom spawners, false for the tick-time flag, and the overworld's random sequences
        // are shared.
        ServerLevel newLevel = new ServerLevel(
                server,
                executor,
                storageSource,
                derivedLevelData,
                worldKey,
                stem,
                progressListener,
                server.getWorldData().isDebugWorld(),
                obfuscatedSeed,
                ImmutableList.of(),
                false,
                server.overworld().getRandomSequences()
        );

        // Putting the level in the world map lets later getOrCreate calls return it; the Load
        // event lets listeners prepare the new level.
        cached.put(worldKey, newLevel);
        server.markWorldsDirty();
        applyBorder(newLevel);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(newLevel));
        LOGGER.info("Created inner world dimension {}", worldKey.location());
        return newLevel;
    }

    /**
     * Falls back to 6 when the config or its InnerWorld section is absent; negative values clamp
     * to 0.
     */
    public static int chunkRadius() {
        NightmareCommonSkillConfig config = ConfigRegistry.getConfig(NightmareCommonSkillConfig.class);
        return config != null && config.InnerWorld != null
                ? Math.max(0, config.InnerWorld.chunkRadius) : 6;
    }

    private static void applyBorder(ServerLevel world) {
        var border = world.getWorldBorder();
        int radius = chunkRadius();
        // Radius counts chunks from the centre, so width is radius × 2 × 16 blocks: 6 gives 192,
        // spanning -96 to 96. A radius of 0 uses a fixed large size instead.
        double size = radius > 0 ? radius * 32.0D : 59_999_968.0D;
        // Centre and size are set only when they differ, so repeated calls leave an unchanged
        // border alone.
        if (border.getCenterX() != 0.0D || border.getCenterZ() != 0.0D) {
            border.setCenter(0.0D, 0.0D);
        }
        if (border.getSize() != size) {
            border.setSize(size);
        }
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

    @SuppressWarnings("unchecked")
    private static <T> T getFieldByType(MinecraftServer server, Class<T> type) {
        for (var field : MinecraftServer.class.getDeclaredFields()) {
            if (!type.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(server);
                if (value != null) {
                    return (T) value;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read MinecraftServer field " + field.getName(), e);
            }
        }
        throw new IllegalStateException("No MinecraftServer field assignable to " + type.getName());
    }
}
