/*
 * Computes where a projection glass frame sits on its host: attachmentOffsetFromVehicle gives the
 * offset from the host's position to its bounding-box center, lowered by the host's scale, and
 * applyWorldPosition adds that offset back onto the host's coordinates. A separate check reports
 * whether an entity has the projection glass effect.
 */
package com.github.ixrotro.trnightmare.main.entity.projection;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Places the projection glass frame relative to its host entity.
 */
public final class ProjectionGlassFramePosition {

    public static final ResourceLocation EFFECT_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_glass");

    private ProjectionGlassFramePosition() {
    }

    /**
     * Offset from the vehicle's position to its bounding-box center, lowered by {@code vehicle.getScale()}.
     */
    public static Vec3 attachmentOffsetFromVehicle(LivingEntity vehicle) {
        AABB bb = vehicle.getBoundingBox();
        double sc = vehicle.getScale();
        double cx = (bb.minX + bb.maxX) * 0.5 - vehicle.getX();
        // Example: a host at y 64 with a box from 64 to 66 and scale 1 gives cy = 65 - 64 - 1 = 0,
        // so the frame sits level with the host's feet.
        double cy = (bb.minY + bb.maxY) * 0.5 - vehicle.getY() - sc;
        double cz = (bb.minZ + bb.maxZ) * 0.5 - vehicle.getZ();
        return new Vec3(cx, cy, cz);
    }

    public static void applyWorldPosition(Entity frame, LivingEntity host) {
        Vec3 o = attachmentOffsetFromVehicle(host);
        frame.setPos(host.getX() + o.x, host.getY() + o.y, host.getZ() + o.z);
    }

    public static boolean hasProjectionGlassEffect(LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.PROJECTION_GLASS);
    }
}
