package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.util.SkillMagmaMeltHelper;

import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Converts surrounding blocks into transmuted magma on Blood of the Bloody Lava casts. */
public final class AccelerationBloodyLavaHandler {

    private AccelerationBloodyLavaHandler() {
    }

    /**
     * Uses the same advancement logic as Magma Melt, but targets random blocks in the cast radius
     * and does not drain MP every interval.
     */
    public static void tickConversion(ServerLevel level, Vec3 center, int radius, RandomSource random) {
        // When the skill-grief game rule is off, no block is touched at all.
        if (!TensuraGameRules.canSkillGrief(level)) {
            return;
        }
        // Up to ten random picks per call; the first block that advances ends the loop, so at most
        // one block changes per tick.
        for (int attempt = 0; attempt < 10; attempt++) {
            BlockPos pos = randomDiskPos(center, radius, random);
            level.getBlockState(pos);
            if (SkillMagmaMeltHelper.advanceMelt(level, pos)) {
                return;
            }
        }
    }

    private static BlockPos randomDiskPos(Vec3 center, int radius, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0D;
        // Taking the square root of a uniform value spreads picks evenly over the disk's area
        // instead of bunching them near the centre.
        double dist = radius * Math.sqrt(random.nextDouble());
        // Jitter of up to ±0.375 blocks on each axis blurs the rounded edge of the disk.
        double noiseX = (random.nextDouble() - 0.5D) * 0.75D;
        double noiseZ = (random.nextDouble() - 0.5D) * 0.75D;
        int dx = (int) Math.round(Math.cos(angle) * dist + noiseX);
        int dz = (int) Math.round(Math.sin(angle) * dist + noiseZ);
        // Blood of the Bloody Lava affects a vertical slice around the player/cast altitude,
        // not a deep cylinder to the world floor.
        int dy = random.nextInt(-2, 3);
        // Whole-block offsets are added to the unrounded centre, and containing floors the sum.
        return BlockPos.containing(center.x() + dx, center.y() + dy, center.z() + dz);
    }
}
