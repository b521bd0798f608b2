package com.github.ixrotro.trnightmare.mixin;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps nether spawns from {@link SpawnPointHelper#getSpawn} off the roof. A missing result or
 * one at or above the ceiling height is replaced by the first standable spot found in a square
 * spiral around the base position; if none is found, a platform is created at Y=64.
 */
@Mixin(value = SpawnPointHelper.class, remap = false)
public abstract class NetherRoofSpawnMixin {

    /** Results at or above this Y count as being on the roof. */
    private static final int CEILING = 123;
    /** Lowest Y the floor search checks. */
    private static final int FLOOR = 32;
    /** XZ radius of the floor search (4 blocks per step). */
    private static final int RADIUS = 48;

    @Inject(
            method = "getSpawn(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;II)Lnet/minecraft/util/Tuple;",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void trnightmare$avoidNetherRoof(ServerLevel destination, BlockPos basePos,
            BlockState platformMaterial, int searchRange, int secondRange,
            CallbackInfoReturnable<Tuple<ServerLevel, Vec3>> cir) {
        // Other dimensions keep the original result untouched.
        if (destination.dimension() != Level.NETHER) return;

        // A null result, meaning no spot was found, also triggers the floor search.
        Tuple<ServerLevel, Vec3> result = cir.getReturnValue();
        // Result below the ceiling — nothing to fix.
        if (result != null && result.getB().y < CEILING) return;

        BlockPos found = trnightmare$findFloor(destination, basePos);
        if (found == null) {
            // No floor found: build a platform at Y=64 and spawn there.
            BlockPos platform = new BlockPos(basePos.getX(), 64, basePos.getZ());
            // The platform sits one block below so the spawn at Y=64 stands on it. An air material
            // would give no floor, so netherrack is used instead.
            SpawnPointHelper.createSafePlatform(destination, platform.below(),
                    platformMaterial.isAir() ? Blocks.NETHERRACK.defaultBlockState() : platformMaterial, true);
            found = platform;
        }
        // atBottomCenterOf centres the position horizontally at the block's base height: block
        // (10, 64, -3) gives (10.5, 64.0, -2.5).
        cir.setReturnValue(new Tuple<>(destination, Vec3.atBottomCenterOf(found)));
    }

    /** Ring-by-ring search around (base.x, base.z), top-down from CEILING-2 to FLOOR; the first standable position wins. */
    private static BlockPos trnightmare$findFloor(ServerLevel level, BlockPos base) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Rings grow by 4 up to 48, which is 13 rings sampling every 4th column. r = 0 checks only
        // the base column.
        for (int r = 0; r <= RADIUS; r += 4) {
            for (int dx = -r; dx <= r; dx += 4) {
                for (int dz = -r; dz <= r; dz += 4) {
                    // Only edge columns are probed, because smaller rings already covered the
                    // inner ones. For r = 4 that is 8 of the 9 grid points, all but the centre.
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int x = base.getX() + dx;
                    int z = base.getZ() + dz;
                    // Searching top-down makes the highest standable floor in a column win.
                    // Starting at 121 keeps both body blocks, 121 and 122, below CEILING.
                    for (int y = CEILING - 2; y >= FLOOR; y--) {
                        pos.set(x, y, z);
                        // immutable() is required because pos is reused for every probe.
                        if (trnightmare$standable(level, pos)) return pos.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * A position is standable when the block below is sturdy on top, dry and not fire, and the
     * two blocks of body space have no collision, no fluid and no fire.
     */
    private static boolean trnightmare$standable(ServerLevel level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState floor = level.getBlockState(below);
        // Fluid-holding floors are rejected, including waterlogged blocks, as are fire blocks.
        if (!floor.isFaceSturdy(level, below, Direction.UP) || !floor.getFluidState().isEmpty()
                || floor.is(BlockTags.FIRE)) return false;
        // This checks the feet block and the head block above it.
        for (int i = 0; i < 2; i++) {
            BlockPos p = pos.above(i);
            BlockState s = level.getBlockState(p);
            if (!s.getCollisionShape(level, p).isEmpty() || !s.getFluidState().isEmpty() || s.is(BlockTags.FIRE))
                return false;
        }
        return true;
    }
}
