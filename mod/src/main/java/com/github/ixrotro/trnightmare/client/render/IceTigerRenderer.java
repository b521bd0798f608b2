/*
 * Draws the Ice Mold Tiger as pure effects through VFXHelper.Firing.iceMoldTiger, driven by the
 * engine's rotation and walk-animation state. The render method interpolates body and head yaw,
 * gait phase and strength, and the hurt flash. It turns the camera into entity-relative
 * coordinates and hands everything, with the bite and pounce timers, to the helper. Last, it emits
 * the layers with the current pose matrix. Unlike the eagle and dragon, it keeps a shadow of
 * radius 0.6.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.maker.IceTigerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the Ice Mold Tiger.
 *
 * <p>Like {@link IceDragonRenderer}: body and head orientation come from the engine's
 * interpolated rotations, the gait from the walk animation, and everything visible is
 * drawn by {@link VFXHelper.Firing#iceMoldTiger}.</p>
 */
public class IceTigerRenderer extends EntityRenderer<IceTigerEntity> {

    public IceTigerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.6f;
    }

    @Override
    public ResourceLocation getTextureLocation(IceTigerEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public boolean shouldRender(IceTigerEntity entity, Frustum frustum,
                                double cx, double cy, double cz) {
        return frustum.isVisible(entity.getBoundingBox().inflate(1.5));
    }

    @Override
    public void render(IceTigerEntity entity, float entityYaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // rotLerp blends the short way round, so going from 350° to 10° passes through 0° instead
        // of sweeping back across 180°.
        float bodyYaw = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        // This is the head yaw minus the body yaw, in radians; it can lie outside ±π until it is
        // wrapped further down.
        float headRel = (Mth.rotLerp(pt, entity.yHeadRotO, entity.yHeadRot)
                - Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot)) * Mth.DEG_TO_RAD;
        float age = entity.tickCount + pt;
        float cycle = entity.walkAnimation.position(pt);
        // Gait strength is the walk speed times 1.5, capped at 1, so speed 0.4 gives 0.6 and any
        // speed from about 0.67 up gives the full gait.
        float amount = Math.min(1f, entity.walkAnimation.speed(pt) * 1.5f);
        // hurtTime counts down each tick; dividing by 10 and clamping later gives a 0..1 flash,
        // e.g. hurtTime 5 at pt 0.5 gives 0.45.
        float hurt = entity.hurtTime > 0 ? (entity.hurtTime - pt) / 10f : 0f;

        Vec3 cam = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(pt));
        Matrix4f mat = new Matrix4f(pose.last().pose());

        // wrapDegrees brings the head offset into -180..180 before it is clamped to ±0.8 radians
        // (about 46°), so a raw 350° difference becomes -10°. The growth factor ramps from 0 to 1
        // over the first 14 ticks.
        VFXHelper.Layers L = new VFXHelper.Layers();
        // Head yaw relative to the body, wrapped and clamped.
        VFXHelper.Firing.iceMoldTiger(L, mat, cam, Vec3.ZERO, bodyYaw,
                Mth.clamp(Mth.wrapDegrees(headRel * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD,
                        -0.8f, 0.8f),
                age, cycle, amount, entity.sinceBite(pt), entity.sincePounce(pt),
                !entity.onGround(), Mth.clamp(age / 14f, 0f, 1f),
                Mth.clamp(hurt, 0f, 1f), entity.getId());
        L.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, pt, pose, buffers, packedLight);
    }
}
