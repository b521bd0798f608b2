package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.soul.KindnessShieldEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Kindness shield ({@link KindnessShieldEntity}) as a translucent emissive
 * box sized by {@link KindnessShieldEntity#getSize()}. It grows in with an ease-out
 * cubic over {@link #GROW_TICKS}, is drawn at its owner's position, pulses gently, and
 * a {@link #SCAN_HEIGHT} band of the scan texture rises up its four sides at
 * {@link #SCAN_SPEED}, then jumps back to the bottom.
 */
public class KindnessShieldRenderer extends EntityRenderer<KindnessShieldEntity> {

    /** Texture for the box faces. */
    private static final ResourceLocation PANEL = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/soul/kindness_shield.png");

    /** Texture for the scanning band. */
    private static final ResourceLocation SCAN = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/soul/kindness_shield_scan.png");

    /**
     * Ticks for the box to grow from nothing to full size.
     */
    private static final int GROW_TICKS = 5;

    /** Fraction of the band's travel covered per tick. */
    private static final float SCAN_SPEED = 0.04f;
    /** Height of the scanning band in blocks. */
    private static final float SCAN_HEIGHT = 0.375f;

    /** Tint of the scanning band. */
    private static final int SCAN_COLOR = 0xB8FFC4;

    public KindnessShieldRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No ground shadow for the shield.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(KindnessShieldEntity shield, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = shield.tickCount + partialTick;
        // At age 0, prog is 0 so the box has zero size and the early return below skips it; a size
        // ≤ 0 is skipped the same way.
        float prog = Mth.clamp(age / GROW_TICKS, 0f, 1f);
        // Example: age 2.5 gives prog 0.5, eased to 1 − 0.125 = 0.875.
        prog = 1f - (float) Math.pow(1f - prog, 3); // ease-out cubic
        float halfX = shield.getSize() * 0.5f * prog;
        // Box is size wide on X and Z and size tall, bottom at local y = 0.
        float height = shield.getSize() * prog;
        if (halfX <= 0f) {
            return; // not grown yet
        }

        pose.pushPose();
        // Drawn at the owner's interpolated position rather than the shield's own.
        LivingEntity owner = shield.getOwner();
        if (owner != null) {
            // The pose origin is the shield's position, so translating by the difference moves
            // drawing to the owner. With no owner the box stays at the shield.
            Vec3 off = owner.getPosition(partialTick).subtract(shield.getPosition(partialTick));
            pose.translate(off.x, off.y, off.z);
        }
        // Captured after the translate; both the panels and the band use this matrix.
        PoseStack.Pose box = pose.last();

        // Panel alpha swings between 0.68 and 0.92, about every 35 ticks.
        float pulse = 0.8f + 0.12f * Mth.sin(age * 0.18f);
        box(buffers.getBuffer(RenderType.entityTranslucentEmissive(PANEL)), box,
                halfX, 0f, height, 0x00FFFFFF, pulse);

        // The band rises from the bottom to the top, then wraps back to y=0.
        float travel = height - SCAN_HEIGHT;
        // One full rise every 25 ticks (1 / 0.04), then back to the bottom.
        float s = (age * SCAN_SPEED) % 1f;
        // Example: size 2 gives travel 1.625; at s = 0.5 the band spans y 0.8125 to 1.1875. A box
        // shorter than the band clamps travel to 0, pinning the band at the bottom and letting it
        // extend past the top.
        float s0 = s * Math.max(0f, travel);
        float s1 = s0 + SCAN_HEIGHT;
        float bandAlpha = 0.55f * prog;
        VertexConsumer scan = buffers.getBuffer(RenderType.entityTranslucentEmissive(SCAN));
        // Pushed 0.01 outside the panels so the band doesn't z-fight with them; side walls only,
        // no caps.
        sides(scan, box, halfX + 0.01f, s0, s1, SCAN_COLOR, bandAlpha);

        pose.popPose();

        super.render(shield, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /** All six faces: the four side walls plus top and bottom. */
    private static void box(VertexConsumer vc, PoseStack.Pose box, float halfX,
                            float y0, float y1, int rgb, float alpha) {
        sides(vc, box, halfX, y0, y1, rgb, alpha);
        // Each face maps the full texture once (UV 0..1) whatever the box size.
        SoulQuadDraw.quad(vc, box,
                -halfX, y1, -halfX,
                halfX, y1, -halfX,
                halfX, y1, halfX,
                -halfX, y1, halfX,
                0f, 0f, 1f, 1f, rgb, alpha);
        // Corner order is the reverse of the top cap, so the two caps wind opposite ways.
        SoulQuadDraw.quad(vc, box,
                -halfX, y0, halfX,
                halfX, y0, halfX,
                halfX, y0, -halfX,
                -halfX, y0, -halfX,
                0f, 0f, 1f, 1f, rgb, alpha);
    }

    /** The four side walls only, spanning [y0, y1]; used alone for the scanning band. */
    private static void sides(VertexConsumer vc, PoseStack.Pose box, float halfX,
                              float y0, float y1, int rgb, float alpha) {
        SoulQuadDraw.quad(vc, box,
                -halfX, y0, -halfX,
                halfX, y0, -halfX,
                halfX, y1, -halfX,
                -halfX, y1, -halfX,
                0f, 0f, 1f, 1f, rgb, alpha);
        SoulQuadDraw.quad(vc, box,
                halfX, y0, halfX, -halfX, y0, halfX, -halfX, y1, halfX, halfX, y1, halfX,
                0f, 0f, 1f, 1f, rgb, alpha);
        SoulQuadDraw.quad(vc, box,
                -halfX, y0, halfX,
                -halfX, y0, -halfX,
                -halfX, y1, -halfX,
                -halfX, y1, halfX,
                0f, 0f, 1f, 1f, rgb, alpha);
        SoulQuadDraw.quad(vc, box,
                halfX, y0, -halfX,
                halfX, y0, halfX,
                halfX, y1, halfX,
                halfX, y1, -halfX,
                0f, 0f, 1f, 1f, rgb, alpha);
    }

    @Override
    public ResourceLocation getTextureLocation(KindnessShieldEntity shield) {
        return PANEL;
    }
}
