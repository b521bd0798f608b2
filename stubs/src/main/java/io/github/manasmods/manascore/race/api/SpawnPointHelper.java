// Stand-in for ManasCore's SpawnPointHelper: finds a spawn spot, moves an entity into another level, builds a platform.
package io.github.manasmods.manascore.race.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Tuple;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class SpawnPointHelper {
    private SpawnPointHelper() {}

    /** Teleports within the level, or into the level the key names on the same server. */
    public static void teleportToAcrossDimensions(Entity entity, ResourceKey<Level> dimension, double x, double y, double z, float yRot, float xRot) {
        if (entity.getServer() == null) return;
        ServerLevel level = entity.getServer().getLevel(dimension);
        if (level == null) return;
        entity.teleportTo(level, x, y, z, java.util.Set.of(), yRot, xRot);
    }

    /** The nearest spot (up to searchRange above or below, secondRange sideways) with a solid block under two free ones; null when none. */
    public static Tuple<ServerLevel, Vec3> getSpawn(ServerLevel level, BlockPos base, BlockState platform, int searchRange, int secondRange) {
        for (int dy = 0; dy <= searchRange; dy++) {
            for (int sign : new int[]{1, -1}) {
                for (int dx = -secondRange; dx <= secondRange; dx++) {
                    for (int dz = -secondRange; dz <= secondRange; dz++) {
                        BlockPos pos = base.offset(dx, sign * dy, dz);
                        if (!level.getBlockState(pos.below()).isAir() && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()) {
                            return new Tuple<>(level, Vec3.atBottomCenterOf(pos));
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Places a 3x3 floor of the state under the position, clearing the two blocks above it when asked. */
    public static void createSafePlatform(Level level, BlockPos center, BlockState state, boolean clearAbove) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = center.offset(dx, 0, dz);
                level.setBlockAndUpdate(pos, state);
                if (clearAbove) {
                    level.setBlockAndUpdate(pos.above(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                    level.setBlockAndUpdate(pos.above(2), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                }
            }
        }
    }
}
