/*
 * Places a frame entity on a living host. The offset is the host's bounding-box centre measured
 * from its position and lowered by the host's scale, and applyWorldPosition adds that offset back
 * onto the host's coordinates. A separate check reports whether the host has the projection glass
 * effect.
 */
package com.github.ixrotro.trnightmare.entity.projection;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ProjectionGlassFramePosition {
	public static final ResourceLocation EFFECT_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_glass");

	private ProjectionGlassFramePosition() {}

	public static Vec3 attachmentOffsetFromVehicle(LivingEntity vehicle) {
		AABB bb = vehicle.getBoundingBox();
		double sc = vehicle.getScale();
		double cx = (bb.minX + bb.maxX) * 0.5 - vehicle.getX();
		// Example: a box spanning y 64 to 66 on a host at y 64 with scale 1 gives 65 - 64 - 1 = 0,
		// so the frame sits at the host's feet height.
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
