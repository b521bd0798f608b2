/*
 * Draws a golem shard's model, then its core effect, from the entity's interpolated yaw, walk and
 * attack state. The model is posed inside a pushed frame that is popped before the effect pass, so
 * the core point, camera offset and matrix copy are all in the entity-origin frame with
 * world-aligned axes. The parent render call runs last.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemShardEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The golem shard: bobbing and wobbling as it moves, tipping forward into its attack, with its core effect. */
public class GolemShardRenderer extends EntityRenderer<GolemShardEntity> {
    public static final String MODEL = "golem_shard";

    public GolemShardRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.35f;
    }

    @Override
    public boolean shouldRender(GolemShardEntity g, Frustum frustum, double x, double y, double z) {
        return frustum.isVisible(g.getBoundingBox().inflate(1.0));
    }

    @Override
    public ResourceLocation getTextureLocation(GolemShardEntity g) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GolemShardEntity g, float entityYaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float ticks = g.tickCount + pt;
        // The entity id seeds the bob and roll phases, so neighbouring shards wobble out of step.
        long seed = g.getId();
        float bodyYaw = Mth.rotLerp(pt, g.yBodyRotO, g.yBodyRot);
        float amount = Math.min(1f, g.walkAnimation.speed(pt));
        float attack = g.attackProgress(pt);
        // A negative attack progress means no attack and gives zero lunge; progress 0.5 gives
        // sin(π/2) = 1, the full 35° forward tip and 0.25-block push.
        float lunge = attack >= 0 ? Mth.sin(attack * (float) Math.PI) : 0;
        // An idle shard bobs ±0.05 blocks; walking at full speed adds up to 0.12 more, in two
        // bounces per stride cycle.
        float bob = Mth.sin(ticks * 0.35f + seed) * 0.05f
                + Math.abs(Mth.sin(g.walkAnimation.position(pt) * 0.9f)) * 0.12f * amount;
        int rgb = g.rgb();

        pose.pushPose();
        pose.translate(0, 0.32f + bob, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
        pose.translate(0, 0, -0.25f * lunge); // commit to the target
        pose.mulPose(Axis.XP.rotationDegrees(-35 * lunge + 18 * amount * Mth.sin(ticks * 0.5f)));
        pose.mulPose(Axis.ZP.rotationDegrees(10 * Mth.sin(ticks * 0.21f + seed)));
        // Raising the model after the tilts makes it pivot 0.25 blocks below its own origin.
        pose.translate(0, 0.25f, 0);
        NationBlockRenderer.drawModel(MODEL, 0, ItemStack.EMPTY, rgb, pose, buffers, light, ticks, seed);
        pose.popPose();

        // Core effect just ahead of the body.
        float rad = bodyYaw * Mth.DEG_TO_RAD;
        // Placed 0.2 blocks along the facing direction at the body's base height, the same offset
        // used before rotating.
        Vec3 core = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad)).scale(0.2).add(0, 0.32 + bob, 0);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(g.getPosition(pt));
        Matrix4f m = new Matrix4f(pose.last().pose());
        VFXHelper.Layers l = new VFXHelper.Layers();
        VFXHelper.Firing.golemShard(l, m, cam, core, g.getDeltaMovement(), ticks, ticks,
                rgb, g.coreRgb(), seed);
        l.emit(buffers, pose.last().pose());
        super.render(g, entityYaw, pt, pose, buffers, light);
    }
}
