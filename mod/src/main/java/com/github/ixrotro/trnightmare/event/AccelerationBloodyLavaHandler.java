package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.util.SkillMagmaMeltHelper;

import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Advances the melt of a random block in a disk around a center point, trying up to ten positions
 * per call; melting is handled by {@link SkillMagmaMeltHelper#advanceMelt}.
 */
public final class AccelerationBloodyLavaHandler {

    private AccelerationBloodyLavaHandler() {
    }

    /**
     * Does nothing while the skill-grief game rule is off. The loop stops at the first position
     * where advanceMelt reports true, so at most one block advances per call. Ten misses end the
     * call with nothing changed.
     */
    public static void tickConversion(ServerLevel level, Vec3 center, int radius, RandomSource random) {
        if (!TensuraGameRules.canSkillGrief(level)) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            BlockPos p = randomDiskPos(center, radius, random);
            level.getBlockState(p);
            if (SkillMagmaMeltHelper.advanceMelt(level, p)) {
                return;
            }
        }
    }

    /**
     * Picks a random position in a horizontal disk around the center, a few blocks above and below.
     */
    private static BlockPos randomDiskPos(Vec3 center, int radius, RandomSource random) {
        double theta = random.nextDouble() * Math.PI * 2.0;
        double u = random.nextDouble();
        // Square root sampling gives a roughly uniform disk density over the XZ plane.
        double r = radius * Math.sqrt(u);
        double noiseX = (random.nextDouble() - 0.5) * 0.75;
        double noiseZ = (random.nextDouble() - 0.5) * 0.75;
        int dx = (int) Math.round(Math.cos(theta) * r + noiseX);
        int dz = (int) Math.round(Math.sin(theta) * r + noiseZ);
        // The upper bound is exclusive, so dy runs from -2 to 2, which spans five layers.
        int dy = random.nextInt(-2, 3);
        return BlockPos.containing(center.x() + dx, center.y() + dy, center.z() + dz);
    }
}
