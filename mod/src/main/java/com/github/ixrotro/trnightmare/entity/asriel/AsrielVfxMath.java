package com.github.ixrotro.trnightmare.entity.asriel;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Small math shared by Asriel's beam / slash entities and their renderers. */
public final class AsrielVfxMath {
    private AsrielVfxMath() {}

    /**
     * Minecraft yaw and pitch, in degrees, that look along {@code dir}: {yaw, pitch}. A zero
     * vector gives {0, 0}.
     */
    public static float[] yawPitch(Vec3 dir) {
        double h = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        if (h < 1.0E-7 && Math.abs(dir.y) < 1.0E-7) return new float[]{0.0F, 0.0F};
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0F;
        float pitch = (float) -(Mth.atan2(dir.y, h) * Mth.RAD_TO_DEG);
        return new float[]{Mth.wrapDegrees(yaw), pitch};
    }
}
