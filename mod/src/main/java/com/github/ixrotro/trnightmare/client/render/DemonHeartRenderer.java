/*
 * Draws a Baruja ritual heart and tethers to nearby hearts within the configured ritual radius.
 * The heart effect and its tethers share one Layers built relative to this heart's interpolated
 * position, with a centre raised slightly above it. Each frame queries the level for other live
 * hearts in range, then emits once.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.BarujaConfig;
import com.github.ixrotro.trnightmare.entity.demon.DemonHeartEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Renders the Baruja ritual heart and its tethers to nearby hearts. */
public class DemonHeartRenderer extends EntityRenderer<DemonHeartEntity> {
    /**
     * Heart size passed to the effect.
     */
    private static final float SIZE = 0.50F;

    public DemonHeartRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.25F;
    }

    @Override
    public boolean shouldRender(DemonHeartEntity e, Frustum frustum, double x, double y, double z) {
        // The radius has a floor of 1 block, and the culling box grows by the same amount so the
        // tethers stay drawn near screen edges.
        double r = Math.max(1.0, BarujaConfig.get().ritualRadius);
        return frustum.isVisible(e.getBoundingBox().inflate(r));
    }

    @Override
    public ResourceLocation getTextureLocation(DemonHeartEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DemonHeartEntity heart, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        float t = heart.age(partial);
        net.minecraft.world.phys.Vec3 anchor = heart.getPosition(partial);
        net.minecraft.world.phys.Vec3 eye =
            entityRenderDispatcher.camera.getPosition().subtract(anchor);
        // Raised centre; tether ends use the same offset, so tethers join heart to heart.
        net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(0.0, 0.23, 0.0);
        VFXHelper.Layers L = new VFXHelper.Layers();

        VFXHelper.Firing.demonHeart(L, null, eye, center, t, SIZE,
                heart.getYRot() * Mth.DEG_TO_RAD, 1.0F, heart.getId());

        // Each pair of hearts is tethered once, from the lower id to the higher.
        double radius = Math.max(1.0, BarujaConfig.get().ritualRadius);
        // The box query is coarse, so the filter also checks the exact distance and skips dead
        // hearts.
        for (DemonHeartEntity other : heart.level().getEntitiesOfClass(DemonHeartEntity.class,
                heart.getBoundingBox().inflate(radius), o -> o.getId() > heart.getId() && o.isAlive()
                        && o.distanceTo(heart) <= radius)) {
            // The other heart's position, made relative to this heart's anchor.
            net.minecraft.world.phys.Vec3 other0 = other.getPosition(partial).subtract(anchor);
            net.minecraft.world.phys.Vec3 end = other0.add(center);
            VFXHelper.Firing.demonHeartTether(L, null, eye, center, end, t, 1.0F);
        }
        L.emit(buffers, pose.last().pose());
        super.render(heart, yaw, partial, pose, buffers, light);
    }
}
