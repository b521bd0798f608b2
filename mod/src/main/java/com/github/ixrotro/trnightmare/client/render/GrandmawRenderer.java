/*
 * Draws the Grandmaw from procedural geometry only: each frame it reads the entity's interpolated
 * spine, action, action age, surface height, phase, storm and death state. It turns these into a
 * jaw opening, wake strength, submersion flag and dissolve amount, and passes them with the spine
 * to VFXHelper.Firing.grandmaw. All geometry goes into one VFXHelper.Layers, which is emitted once
 * against the current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.hell.GrandmawEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Grandmaw geometry is entirely procedural — a column driven by a posed
 * spine. The renderer only decodes synced state and hands the column a pose.
 */
public class GrandmawRenderer extends EntityRenderer<GrandmawEntity> {
    public GrandmawRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    /** While storming the column is always submitted; any other time the
     *  bounding box is widened to cover the spine around it and culled. */
    @Override
    public boolean shouldRender(GrandmawEntity entity, Frustum culling, double x, double y, double z) {
        // inflate(14) grows the box by 14 blocks on every side; the entity's own distance test
        // still applies while storming.
        return entity.shouldRender(x, y, z)
                && (entity.storming() || culling.isVisible(entity.getBoundingBox().inflate(14d)));
    }

    @Override
    public ResourceLocation getTextureLocation(GrandmawEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GrandmawEntity entity, float yaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        float time = entity.tickCount + partialTicks;
        Vec3 centre = entity.getPosition(partialTicks);
        // The camera offset and every spine point share one frame, relative to the interpolated
        // entity position where the pose matrix is anchored.
        Vec3 toCamera = this.entityRenderDispatcher.camera.getPosition().subtract(centre);

        Vec3[] sample = entity.spine(partialTicks);
        Vec3[] spine = new Vec3[sample.length];
        for (int i = 0; i < sample.length; i++) spine[i] = sample[i].subtract(centre);

        int action = entity.action();
        float actionAge = entity.actionAge(partialTicks);

        // Jaw opening and wake strength per action.
        float jaw = 0.12f + 0.06f * Mth.sin(time * 0.1f);
        float wake = 1f;
        if (action == 1) {
            // u runs from 0 at age 22 to 1 at age 48, and the jaw peaks at 1 when u is 0.42 (about
            // age 33). For example, age 35 gives u 0.5 and jaw 0.76, with 0.15 as the floor.
            // Before age 22 the jaw holds at 0.2 and the wake stays at full strength; after that
            // the wake is 0.
            float u = (actionAge - 22f) / 26f;
            jaw = u < 0f ? 0.2f : Mth.clamp(1f - Math.abs(u - 0.42f) * 3f, 0.15f, 1f);
            wake = u < 0f ? 1f : 0f;
        } else if (action == 4) {
            // Opens over the first 12 ticks and closes between ages 40 and 50; at age 45 the jaw
            // is 1 × 0.5 = 0.5.
            jaw = Mth.clamp(actionAge / 12f, 0f, 1f)
                    * (1f - Mth.clamp((actionAge - 40f) / 10f, 0f, 1f));
        } else if (action == 3) {
            wake = 1.5f;
        }

        // Submerged once the head dips below the sand surface.
        float surface = (float) (entity.surface() - centre.y);
        float head = (float) spine[0].y;
        // Both heights are relative to the entity origin, so the head counts as submerged only
        // when it is more than 0.5 below the surface.
        float submerged = head < surface - 0.5f ? 1f : 0f;

        // Ramps linearly to 1 over 20 ticks; deathTime 10 at partial 0.5 gives 0.525.
        float dissolve = entity.deathTime > 0
                ? Mth.clamp((entity.deathTime + partialTicks) / 20f, 0f, 1f) : 0f;

        VFXHelper.Firing.GrandmawPose mouth = new VFXHelper.Firing.GrandmawPose(
                jaw, entity.phase() >= 2 ? 1f : 0f, entity.storming() ? 1f : 0f,
                submerged, surface, wake, dissolve,
                DeathKnightRenderer.hurt(entity, partialTicks),
                Math.max(0.7f, DeathKnightRenderer.NecroLight.of(entity, partialTicks, packedLight)));

        VFXHelper.Layers out = new VFXHelper.Layers();
        VFXHelper.Firing.grandmaw(out, null, toCamera, spine, time, 1f, mouth,
                1f, entity.getId());
        if (entity.storming() && toCamera.lengthSqr() < 48 * 48) {   // close in only
            VFXHelper.Weather.sandstorm(out, null, toCamera, time, 0.85f, 0xC2703F,
                    entity.getId());
        }
        out.emit(buffer, pose.last().pose());
        super.render(entity, yaw, partialTicks, pose, buffer, packedLight);
    }
}
