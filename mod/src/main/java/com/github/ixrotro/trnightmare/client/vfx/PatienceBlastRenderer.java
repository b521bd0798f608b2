package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.humansoul.PatienceBlastEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Patience blast ({@link PatienceBlastEntity}) at its radius:
 *
 * <ul>
 *   <li>A trail of fading glows behind the orb, along its flight direction.</li>
 *   <li>A camera-facing glow and a spinning, pulsing orb.</li>
 *   <li>A ring in the plane across the flight direction, spinning the other way.</li>
 * </ul>
 * Everything grows in over the first 6 ticks.
 */
public class PatienceBlastRenderer extends EntityRenderer<PatienceBlastEntity> {
    private static final ResourceLocation GLOW = texture("patience_glow");
    private static final ResourceLocation ORB = texture("patience_orb");
    private static final ResourceLocation RING = texture("patience_ring");

    /** Streak segments behind the orb. */
    private static final int TRAIL = 5;

    public PatienceBlastRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/humansoul/" + name + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(PatienceBlastEntity blast) {
        return ORB;
    }

    @Override
    public void render(PatienceBlastEntity blast, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = blast.tickCount + partialTick;
        float radius = blast.getRadius();
        // Grows to full size over the first 6 ticks.
        float shell = radius * Mth.clamp(age / 6.0f, 0f, 1f);
        // Size pulses ±8%, about every 10.5 ticks (2π / 0.6).
        float pulse = 1f + 0.08f * Mth.sin(age * 0.6f);

        // rotLerp wraps at ±180°, so a yaw from 179 to -179 doesn't swing the long way round.
        float yaw = Mth.rotLerp(partialTick, blast.yRotO, blast.getYRot());
        float pitch = Mth.lerp(partialTick, blast.xRotO, blast.getXRot());
        // Unit vector opposite the flight direction; the trail is laid along it.
        Vec3 back = Vec3.directionFromRotation(pitch, yaw).scale(-1.0);

        // Trail: smaller, fainter glows further back along the flight direction.
        for (int k = TRAIL; k >= 1; k--) {
            // t runs from 5/6 down to 1/6. Example: the farthest glow (k = 5) is 0.5 × shell in
            // size with alpha ≈ 0.083; the nearest (k = 1) is 0.9 × shell with alpha ≈ 0.42. Drawn
            // farthest first.
            float t = k / (float) (TRAIL + 1);
            pose.pushPose();
            // Steps of 0.6 × shell, so the last glow sits 3 shells behind the orb. At age 0 shell
            // is 0 and everything collapses to the centre.
            pose.translate(back.x * shell * 0.6 * k, back.y * shell * 0.6 * k, back.z * shell * 0.6 * k);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            SoulAttackSprites.quad(pose, buffers, GLOW, shell * (1f - 0.6f * t), shell * (1f - 0.6f * t), 0.5f * (1f - t));
            pose.popPose();
        }

        // Camera-facing glow, then the orb spinning about the view axis.
        pose.pushPose();
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        SoulAttackSprites.quad(pose, buffers, GLOW, shell * 1.8f * pulse, shell * 1.8f * pulse, 0.55f);
        // Applied after the glow, so only the orb spins, 7°/tick about the view axis.
        pose.mulPose(Axis.ZP.rotationDegrees(age * 7f));
        SoulAttackSprites.quad(pose, buffers, ORB, shell * pulse, shell * pulse, 1.0f);
        pose.popPose();

        // Ring oriented across the flight direction, spinning the other way.
        pose.pushPose();
        // Same yaw-then-pitch order as the beam, tying the ring to the flight direction rather
        // than the camera.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        // Spins at -12°/tick, the opposite sign to the orb.
        pose.mulPose(Axis.ZP.rotationDegrees(-age * 12f));
        SoulAttackSprites.quad(pose, buffers, RING, shell * 1.35f, shell * 1.35f, 0.9f);
        pose.popPose();

        super.render(blast, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
