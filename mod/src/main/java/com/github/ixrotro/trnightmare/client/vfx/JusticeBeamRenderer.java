package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.soul.JusticeBeamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the Justice revolver's beam ({@link JusticeBeamEntity}) as a gold beam:
 *
 * <ul>
 *   <li>The beam texture repeats every {@link #TILE} blocks along the ray and scrolls
 *       at {@link #SCROLL_SPEED} toward the far end.</li>
 *   <li>Three concentric {@link #LAYER_WIDTH}/{@link #LAYER_COLOR} sheets, outer to inner,
 *       each drawn as a {@link #ROLLS 3-blade vane} that slowly rotates.</li>
 *   <li>Over its lifetime the beam narrows and fades as {@code 1 − t²}; it flares wider
 *       for its first ticks.</li>
 * </ul>
 */
public class JusticeBeamRenderer extends EntityRenderer<JusticeBeamEntity> {

    private static final ResourceLocation BEAM =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/soul/justice_beam.png");

    /** Beam texture repeat in blocks. */
    private static final float TILE = 2f;

    /** Scroll rate along the ray. */
    private static final float SCROLL_SPEED = 0.6f;

    /** Concentric gradient layers, outer to inner. */
    private static final float[] LAYER_WIDTH = {1.0f, 0.55f, 0.22f};
    private static final int[] LAYER_COLOR = {0xFFB000, 0xFFE930, 0xFFFFE6};
    private static final float[] LAYER_ALPHA = {0.35f, 0.75f, 1.0f};

    /** Three blades per layer, 60° apart. */
    private static final float[] ROLLS = {0f, 60f, 120f};

    public JusticeBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No ground shadow for the beam.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(JusticeBeamEntity beam, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = beam.tickCount + partialTick;
        // max(1, …) avoids dividing by a zero or negative lifetime. t is 0 at spawn and reaches 1
        // once age ≥ lifetime.
        float t = Mth.clamp(age / Math.max(1, beam.getLifetime()), 0f, 1f);
        // Example: t = 0.5 gives fade 0.75. Fade only reaches 0 at t = 1, which is when the early
        // return below triggers.
        float fade = 1f - t * t;

        // Brief flare on the first ticks, then the beam narrows as it ages.
        float flare = age < 2f ? 1.35f : 1f;
        // Width falls to 40% by end of life. Example: base 1, t = 0.5 gives 0.7, times 1.35 while
        // age < 2.
        float width = beam.getWidth() * (1f - 0.6f * t) * flare;
        float length = beam.getLength();
        if (fade <= 0f || length <= 0.01f) {
            return;
        }

        pose.pushPose();
        // Yaw then pitch; this order turns the strips' local +Z onto the beam direction.
        pose.mulPose(Axis.YP.rotationDegrees(-beam.getDirYaw()));
        pose.mulPose(Axis.XP.rotationDegrees(beam.getDirPitch()));

        // One buffer for every layer and blade. Outer layers are emitted first.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(BEAM));
        float scroll = age * SCROLL_SPEED;

        for (int layer = 0; layer < LAYER_WIDTH.length; layer++) {
            float half = width * LAYER_WIDTH[layer] * 0.5f;
            for (float roll : ROLLS) {
                pose.pushPose();
                // Each blade also spins 4°/tick. A flat strip is symmetric under 180°, so three
                // strips 60° apart give six evenly spaced fins.
                pose.mulPose(Axis.ZP.rotationDegrees(roll + age * 4f));
                strip(vc, pose.last(), half, length, scroll, LAYER_COLOR[layer], LAYER_ALPHA[layer] * fade);
                pose.popPose();
            }
        }

        pose.popPose();
        super.render(beam, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * One flat strip in the beam's XZ plane (forward = +Z), tiled every {@link #TILE} blocks
     * and scrolled; U spans the width, V repeats along the length.
     */
    private static void strip(VertexConsumer vc, PoseStack.Pose pose, float half, float length,
                               float scroll, int rgb, float alpha) {
        // Positive modulo, because Java's % keeps the sign of a negative scroll. Example: scroll
        // 5, TILE 2 gives offset 1, so the first tile spans z = -1..1 and is clipped to 0..1.
        float offset = ((scroll % TILE) + TILE) % TILE;
        for (float z = -offset; z < length; z += TILE) {
            float z0 = Math.max(z, 0f);
            float z1 = Math.min(z + TILE, length);
            // A tile fully clipped away (before 0 or past length) emits nothing.
            if (z1 <= z0) {
                continue;
            }
            // V is measured from the unclipped tile start so clipped pieces keep the texture
            // continuous. In the example above, V runs 0.5 to 1.
            float v0 = (z0 - z) / TILE;
            float v1 = (z1 - z) / TILE;
            SoulQuadDraw.vertex(vc, pose, -half, 0f, z0, 0f, v0, rgb, alpha);
            SoulQuadDraw.vertex(vc, pose, half, 0f, z0, 1f, v0, rgb, alpha);
            SoulQuadDraw.vertex(vc, pose, half, 0f, z1, 1f, v1, rgb, alpha);
            SoulQuadDraw.vertex(vc, pose, -half, 0f, z1, 0f, v1, rgb, alpha);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(JusticeBeamEntity beam) {
        return BEAM;
    }
}
