package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.MonspeetEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Demon cosmetics on the GeckoLib model. The demon-clan head markings and wings come from
 * {@link VFXHelper.Firing}; the layer captures the bone transforms every frame so the
 * owning renderer knows where the hands are for spell VFX.
 */
public class MonspeetCosmeticLayer extends GeoRenderLayer<MonspeetEntity>
{
    /** Wing style index. */
    private static final int WING_STYLE = 0;
    /** Markings pattern index passed to the head markings. */
    private static final int MARKINGS = 1;
    /**
     * The second darkness palette row is shared by the markings and the wings.
     */
    private static final int[] PALETTE = VFXHelper.Colors.DEMON_DARKNESS[1];
    /**
     * These offsets are in the bone's own frame and are applied before the axis flip.
     */
    private static final float NECK_Y = 1.6875F;
    private static final float WING_BACK = 0.125F;
    private static final float HAND_X = 0.375F;
    private static final float HAND_Y = 0.90625F;

    private final Vector3f rightHand = new Vector3f();
    private final Vector3f leftHand = new Vector3f();

    /** Head/wing frames captured during {@link #renderForBone}; null when absent. */
    private Matrix4f head, body;
    private boolean right, left;

    public MonspeetCosmeticLayer(GeoRenderer<MonspeetEntity> renderer)
    {
        super(renderer);
    }

    /** Call at render-start, before {@code super.render(...)} dispatches the bone callbacks. */
    public void beginFrame()
    {
        // Clearing every capture means a bone that doesn't fire this frame leaves no stale matrix
        // or hand position behind.
        head = body = null;
        right = left = false;
    }

    /** True once the Right Arm bone fired this frame — {@link #rightHand} is then valid. */
    public boolean hasRightHand() { return right; }
    /** True once the Left Arm bone fired this frame — {@link #leftHand} is then valid. */
    public boolean hasLeftHand() { return left; }

    public Vector3f rightHand() { return rightHand; }
    public Vector3f leftHand() { return leftHand; }

    @Override
    public void renderForBone(PoseStack poseStack, MonspeetEntity animatable, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource,
                              VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay)
    {
        switch (bone.getName())
        {
            // The pose is copied because the PoseStack entry changes once the callback returns.
            // The -1,-1 scale flips X and Y into the frame the VFX helper draws in.
            case "Head" -> head = new Matrix4f(poseStack.last().pose())
                    .translate(0, NECK_Y, 0).scale(-1, -1, 1);
            case "Body" -> body = new Matrix4f(poseStack.last().pose())
                    .translate(0, NECK_Y, WING_BACK).scale(-1, -1, 1);
            case "Right Arm" ->
            {
                // The hand point is written into the shared vector in current render space. The
                // left arm uses -HAND_X, which mirrors it.
                poseStack.last().pose().transformPosition(HAND_X, HAND_Y, 0, rightHand);
                right = true;
            }
            case "Left Arm" ->
            {
                poseStack.last().pose().transformPosition(-HAND_X, HAND_Y, 0, leftHand);
                left = true;
            }
            default -> { }
        }
    }

    /** Draw the head markings (when {@code marks}) and the wings (when present). */
    public void draw(MultiBufferSource buffers, float t, float spread, float present, boolean marks)
    {
        // Markings need both a captured Head bone and the caller's flag.
        if (head != null && marks)
        {
            VFXHelper.Layers layers = new VFXHelper.Layers();
            VFXHelper.Firing.demonClanHead(layers, null, t, 0, false, MARKINGS, 0, true, true, PALETTE);
            layers.emit(buffers, head);
        }
        // At presence 0.01 or below the wings are not built at all.
        if (body != null && present > 0.01F)
        {
            VFXHelper.Layers layers = new VFXHelper.Layers();
            VFXHelper.Firing.demonClanWings(layers, null, t, 0, spread, present, false, PALETTE);
            layers.emit(buffers, body);
        }
    }
}
