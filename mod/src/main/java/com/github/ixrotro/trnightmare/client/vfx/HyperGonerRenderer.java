package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.asriel.HyperGonerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Hyper Goner from 2D sprites: a head and a jaw turned toward the
 * camera (yaw only) with a slow sway and an opening jaw. Nothing is drawn while
 * its presence is near zero. Art via {@link AsrielVfxDraw#texture}.
 */
public class HyperGonerRenderer extends EntityRenderer<HyperGonerEntity> {

    /**
     * Both sprites share one size and centre, so the jaw art is assumed to line up with the head
     * when drop is 0.
     */
    private static final ResourceLocation HEAD = AsrielVfxDraw.texture("hyper_goner_head");
    private static final ResourceLocation JAW = AsrielVfxDraw.texture("hyper_goner_jaw");

    /** Max jaw drop as a fraction of the sprite height. */
    private static final float JAW_DROP = 0.16F;

    public HyperGonerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(HyperGonerEntity goner) {
        return HEAD;
    }

    @Override
    public boolean shouldRender(HyperGonerEntity goner, Frustum frustum, double x, double y, double z) {
        // Frustum culling is skipped, so the sprite (up to 21 blocks across) is still drawn when
        // the entity's own position is off-screen.
        return true;
    }

    @Override
    public void render(HyperGonerEntity goner, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = goner.tickCount + partialTick;
        // Half the side of the square sprites; at presence 1 they are 21 blocks across.
        float half = 10.5F * HyperGonerEntity.presence(age);
        if (half <= 0.01F) {
            return; // not present
        }

        // Billboard: yaw the sprites toward the camera horizontally, with a slow sway.
        Vec3 cam = entityRenderDispatcher.camera.getPosition();
        Vec3 pos = goner.getPosition(partialTick);
        // Radians about Y; rotating by atan2(dx, dz) turns local +Z toward the camera, ignoring
        // height.
        float yaw = (float) Mth.atan2(cam.x - pos.x, cam.z - pos.z);
        // Degrees of roll, ±3, repeating about every 78.5 ticks (2π / 0.08).
        float sway = Mth.sin(age * 0.08F) * 3.0F;

        pose.pushPose();
        pose.mulPose(Axis.YP.rotation(yaw));
        pose.mulPose(Axis.ZP.rotationDegrees(sway));
        quad(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(HEAD)), half, 0.0F, 0.0F);

        // The jaw drops below the head as the mouth opens, drawn slightly in front.
        float drop = HyperGonerEntity.openness(age) * JAW_DROP * half * 2.0F;
        // Example: openness 1 at half 10.5 gives 0.16 × 21 = 3.36 blocks of drop. The 0.02 Z
        // offset keeps the jaw off the head's plane so the two quads don't z-fight.
        quad(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(JAW)), half, -drop, 0.02F);
        pose.popPose();

        super.render(goner, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Square of side 2 × half centred at offsetY. U runs 1 to 0 from -x to +x, and V runs 1 to 0
     * from bottom to top.
     */
    private static void quad(PoseStack pose, VertexConsumer vc, float half, float offsetY, float offsetZ) {
        PoseStack.Pose last = pose.last();
        int white = 0x00FFFFFF;
        AsrielVfxDraw.vertex(vc, last, -half, -half + offsetY, offsetZ, 1.0F, 1.0F, white, 0xFF);
        AsrielVfxDraw.vertex(vc, last, half, -half + offsetY, offsetZ, 0.0F, 1.0F, white, 0xFF);
        AsrielVfxDraw.vertex(vc, last, half, half + offsetY, offsetZ, 0.0F, 0.0F, white, 0xFF);
        AsrielVfxDraw.vertex(vc, last, -half, half + offsetY, offsetZ, 1.0F, 0.0F, white, 0xFF);
    }
}
