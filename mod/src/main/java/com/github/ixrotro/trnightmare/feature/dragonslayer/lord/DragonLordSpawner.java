package com.github.ixrotro.trnightmare.feature.dragonslayer.lord;

import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.entity.dragonlord.DragonLordEntity;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneDragon;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.registry.entity.DragonLordRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Periodically spawns Dragon Lords near players.
 *
 * <p>Only elements that are currently allowed to spawn are considered, and each
 * element needs an environment that suits it; placements that do not fit are
 * rejected.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DragonLordSpawner {

    /** Random placements to try per player per check before giving up until next time. */
    private static final int ATTEMPTS = 16;

    private DragonLordSpawner() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        DragonSlayerConfig.DragonLord cfg = DragonSlayerConfig.get().DragonLord;
        if (!cfg.naturalSpawns) return;

        MinecraftServer server = event.getServer();
        // Minutes become server ticks at 1200 per minute, floored at 200 ticks. For example, 2.5
        // minutes gives 3000 ticks.
        int interval = Math.max(200, (int) (cfg.spawnCheckMinutes * 1200.0));
        if (server.getTickCount() % interval != 0) return;

        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();
        // Days become overworld game ticks at 24000 per day. For example, 3 days gives 72000.
        if (now < (long) (cfg.minDaysBeforeFirstSpawn * 24000.0)) return;
        // One roll per check. A chance of 1 or more always passes; 0 or less never does.
        if (overworld.getRandom().nextDouble() >= cfg.spawnChance) return;

        DragonLordData data = DragonLordData.get(server);
        List<DragonElement> missing = new ArrayList<>();
        for (DragonElement element : DragonElement.values()) {
            // Arcane readiness comes from ArcaneDragon. Every other element uses the ledger's
            // respawn delay.
            boolean ready = element == DragonElement.ARCANE
                    ? ArcaneDragon.canAwaken(server)
                    : data.canSpawn(element, now, cfg.respawnAfterDays);
            if (ready) missing.add(element);
        }
        if (missing.isEmpty()) return;

        List<ServerPlayer> players = new ArrayList<>(server.getPlayerList().getPlayers());
        // Spectators and dead players never host a spawn.
        players.removeIf(p -> p.isSpectator() || !p.isAlive());
        if (players.isEmpty()) return;
        // Shuffled so no player is always tried first.
        Collections.shuffle(players);

        for (ServerPlayer player : players) {
            if (trySpawnNear(player, missing, cfg)) return; // one lord per check
        }
    }

    /** Tries to place a lord of a random missing element near this player. */
    private static boolean trySpawnNear(ServerPlayer player, List<DragonElement> missing,
                                        DragonSlayerConfig.DragonLord cfg) {
        ServerLevel level = player.serverLevel();
        RandomSource random = level.getRandom();
        // The minimum distance is at least 16 blocks, and the maximum at least 8 beyond it. For
        // example, config 10/12 gives 16/24.
        double min = Math.max(16.0, cfg.minSpawnDistance);
        double max = Math.max(min + 8.0, cfg.maxSpawnDistance);

        List<DragonElement> order = new ArrayList<>(missing);
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * (float) (Math.PI * 2.0);
            double dist = min + random.nextDouble() * (max - min);
            int x = Mth.floor(player.getX() + Math.cos(angle) * dist);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * dist);
            // Only loaded columns are tried. The heightmap, biome and block reads below all work
            // on this column.
            if (!level.hasChunkAt(new BlockPos(x, level.getSeaLevel(), z))) continue;

            // Reshuffled each attempt so the first element in the list gets no preference.
            Collections.shuffle(order);
            for (DragonElement element : order) {
                Vec3 at = place(level, element, x, z);
                // The minimum spawn distance doubles as the required gap from every player in the
                // level.
                if (at == null || !clear(level, at, min)) continue;
                spawn(level, element, at, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves a spawn position for one element at (x, z), or {@code null} when
     * the environment is a poor fit. Fire lords in the Nether and shadow lords in
     * the deep dark use an underground pocket instead of open air.
     */
    @Nullable
    private static Vec3 place(ServerLevel level, DragonElement element, int x, int z) {
        boolean overworld = level.dimension() == Level.OVERWORLD;

        // Nether fire lords use a pocket between y 32 and 110.
        if (element == DragonElement.FIRE && level.dimension() == Level.NETHER) {
            return pocket(level, x, z, 32, 110);
        }
        // Every other element and dimension pairing is rejected.
        if (!overworld) return null; // every other lord lives in the overworld

        // Leaves are ignored, so tree canopies do not lift the surface.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos top = new BlockPos(x, surface, z);
        Holder<Biome> biome = level.getBiome(top);
        boolean sky = level.canSeeSky(top);

        return switch (element) {
            // Heat, under open sky: desert, hot biomes, badlands.
            case FIRE -> (sky && (biome.is(BiomeTags.IS_BADLANDS)
                    || biome.is(Tags.Biomes.IS_DESERT) || biome.is(Tags.Biomes.IS_HOT_OVERWORLD)))
                    ? at(x, surface + 18, z) : null;

            // Mountains and stony peaks.
            case IRON -> (biome.is(BiomeTags.IS_MOUNTAIN) || biome.is(Biomes.STONY_PEAKS))
                    ? at(x, surface + 20, z) : null;

            // Wherever the land rises high enough.
            case SKY -> {
                // Any column at y 130 or higher qualifies, or 110 in a mountain biome. The lord is
                // placed no lower than y 160.
                boolean elevated = surface >= 130 || (biome.is(BiomeTags.IS_MOUNTAIN) && surface >= 110);
                yield elevated ? at(x, Math.max(surface + 22, 160), z) : null;
            }

            // Plains and snowy biomes, by day under open sky.
            case WHITE -> (sky && level.isDay()
                    && (biome.is(Tags.Biomes.IS_PLAINS) || biome.is(Tags.Biomes.IS_SNOWY)))
                    ? at(x, surface + 22, z) : null;

            // Dark forests, or a pocket in the deep dark.
            case SHADOW -> {
                if (biome.is(Biomes.DARK_FOREST)) {
                    yield at(x, surface + 20, z);
                }
                // The deep dark lies underground, so the biome is sampled at y -40. The pocket
                // search then runs from 8 above the minimum build height up to y 0.
                Holder<Biome> deep = level.getBiome(new BlockPos(x, -40, z));
                yield deep.is(Biomes.DEEP_DARK)
                        ? pocket(level, x, z, level.getMinBuildHeight() + 8, 0) : null;
            }

            // Only during a thunderstorm.
            case LIGHTNING -> level.isThundering() ? at(x, surface + 24, z) : null;

            // Swamps.
            case POISON -> (biome.is(Tags.Biomes.IS_SWAMP) || biome.is(Biomes.SWAMP)
                    || biome.is(Biomes.MANGROVE_SWAMP)) ? at(x, surface + 16, z) : null;

            // Hills at night.
            case GRAVITY -> (!level.isDay() && biome.is(BiomeTags.IS_HILL))
                    ? at(x, surface + 22, z) : null;

            // Forests and jungles.
            case WOOD -> (biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_JUNGLE))
                    ? at(x, surface + 18, z) : null;

            // Open night sky.
            case ARCANE -> (sky && !level.isDay()) ? at(x, surface + 28, z) : null;
        };
    }

    private static Vec3 at(int x, int y, int z) {
        // Centres the position on the block column.
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    /**
     * Finds a spot between {@code minY} and {@code maxY} with a solid floor and
     * enough open space above it for a lord.
     */
    @Nullable
    private static Vec3 pocket(ServerLevel level, int x, int z, int minY, int maxY) {
        // Scan from the top down.
        for (int y = maxY; y >= minY; y -= 2) {
            // y drops by 2 each step, so every other height is tested. The floor is the block just
            // below y.
            BlockPos floor = new BlockPos(x, y - 1, z);
            if (level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()) continue;
            Vec3 at = at(x, y + 3, z);
            // The box spans 9 blocks across. Vertically it runs from y+1 to y+9, where at.y is
            // y+3, inflated by 4 and shifted up 2.
            AABB fits = new AABB(at, at).inflate(4.5, 4.0, 4.5).move(0.0, 2.0, 0.0);
            if (level.noCollision(fits)) return at;
        }
        return null;
    }

    private static boolean clear(ServerLevel level, Vec3 at, double minDistance) {
        // Positions within 8 blocks of the build ceiling, or in unloaded chunks, are rejected.
        if (at.y >= level.getMaxBuildHeight() - 8 || !level.hasChunkAt(BlockPos.containing(at))) {
            return false;
        }
        // An 8-wide hull from at.y to at.y+6 must be free of collisions.
        AABB hull = new AABB(at, at).inflate(4.0, 3.0, 4.0).move(0.0, 3.0, 0.0);
        if (!level.noCollision(hull)) return false;
        // Squared distances avoid a square root.
        double sq = minDistance * minDistance;
        for (ServerPlayer other : level.players()) {
            if (other.position().distanceToSqr(at) < sq) return false;
        }
        return true;
    }

    /**
     * Spawns one Dragon Lord and records it in the ledger.
     */
    @Nullable
    public static DragonLordEntity spawn(ServerLevel level, DragonElement element, Vec3 at, boolean forced) {
        DragonLordEntity lord = DragonLordRegistration.DRAGON_LORD.get().create(level);
        // No entity means nothing is recorded in the ledger.
        if (lord == null) return null;
        lord.setElement(element);
        lord.moveTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        lord.setHome(BlockPos.containing(at));
        // Forced spawns are tagged in persistent data, which stays with the entity.
        if (forced) lord.getPersistentData().putBoolean("trnightmare_dragon_lord_forced", true);
        // Spawn setup runs before the ledger entry and before the entity joins the level.
        lord.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);
        // The ledger records the UUID and home position before the lord is added to the world.
        DragonLordData.get(level.getServer())
                .claim(element, lord.getUUID(), level.dimension(), BlockPos.containing(at), forced);
        level.addFreshEntity(lord);
        return lord;
    }
}
