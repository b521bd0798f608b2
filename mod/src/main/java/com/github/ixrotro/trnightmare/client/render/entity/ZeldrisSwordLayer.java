/*
 * Draws Zeldris's sword item on the Sword bone and, in the same pass, records where the blade's
 * base and tip land in pose space so ZeldrisRenderer can turn them into fire effects. The renderer
 * calls beginFrame before each render, and the captured flag is set only once the Sword bone is
 * reached. Base and tip are reused vectors that each capture overwrites, so their values mean
 * something only while captured() is true.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.demon.ZeldrisEntity;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Renders Zeldris's sword item on the Sword bone and captures the blade endpoints. */
public class ZeldrisSwordLayer extends GeoRenderLayer<ZeldrisEntity> {

    /**
     * Only a bone with exactly this name triggers rendering and capture.
     */
    private static final String SWORD_BONE = "Sword";

    /**
     * Shoulder offset in blocks, with 16 model units to a block.
     */
    private static final float SHOULDER_X = 5f / 16f;
    private static final float SHOULDER_Y = 22f / 16f;
    // Blade base and tip in the item model's space.
    private static final float[] BLADE_BASE = {9f / 64f, 22f / 64f, 13f / 64f};
    /**
     * Both points are in 64ths of a block; the tip sits 69/64 blocks above the base along Y.
     */
    private static final float[] BLADE_TIP = {11f / 64f, 91f / 64f, 13f / 64f};

    /**
     * Created from the registry on the first Sword bone reached, then reused on later frames.
     */
    private ItemStack sword;
    /**
     * Returned by reference from base() and tip(), so callers see them change at the next capture.
     */
    private final Vector3f base = new Vector3f();
    private final Vector3f tip = new Vector3f();
    /**
     * Cleared by beginFrame and set once the Sword bone has been reached in the current frame.
     */
    private boolean captured;

    public ZeldrisSwordLayer(GeoRenderer<ZeldrisEntity> renderer) {
        super(renderer);
    }

    public void beginFrame() {
        captured = false;
    }

    public boolean captured() {
        return captured;
    }

    public Vector3f base() {
        return base;
    }

    public Vector3f tip() {
        return tip;
    }

    /**
     * Renders the sword item on the Sword bone.
     */
    @Override
    public void renderForBone(PoseStack poseStack, ZeldrisEntity animatable,
                              GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource,
                              VertexConsumer buffer, float partialTick,
                              int packedLight, int packedOverlay) {
        if (!SWORD_BONE.equals(bone.getName())) {
            return;
        }
        if (sword == null) {
            sword = NightmareTools.ZELDRIS_SWORD.get().getDefaultInstance();
        }
        ItemRenderer items = Minecraft.getInstance().getItemRenderer();

        // The outer push keeps the hand transform from reaching any other bone; it is popped at
        // the end.
        poseStack.pushPose();
        // Move from the bone into the hand's item space.
        poseStack.translate(SHOULDER_X, SHOULDER_Y, 0f);
        // Mirror X and Y, turn -90 degrees about X and 180 about Y, then shift slightly into the
        // grip.
        poseStack.scale(-1f, -1f, 1f);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        poseStack.translate(0.0625f, 0.125f, -0.625f);

        // Apply the item's third-person transform only to capture the blade endpoints.
        poseStack.pushPose();
        // The inner push limits this display transform to the capture; renderStatic below gets the
        // pose without it.
        items.getModel(sword, animatable.level(), animatable, animatable.getId())
                .getTransforms()
                .getTransform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                .apply(false, poseStack);
        // Both endpoints are written into the reused vectors in place, so a capture creates no new
        // vectors.
        poseStack.last().pose().transformPosition(
                BLADE_BASE[0], BLADE_BASE[1], BLADE_BASE[2], base);
        poseStack.last().pose().transformPosition(
                BLADE_TIP[0], BLADE_TIP[1], BLADE_TIP[2], tip);
        // Set only after both endpoints have been written.
        captured = true;
        poseStack.popPose();

        // Drawn with the outer hand pose; false is the left-hand flag, so the item is treated as
        // held in the right hand.
        items.renderStatic(animatable, sword,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                false, poseStack, bufferSource, animatable.level(),
                packedLight, packedOverlay, animatable.getId());
        // Restores the bone's pose for the rest of the layer work.
        poseStack.popPose();
    }
}
