package com.github.ixrotro.trnightmare.client.render.item;

import com.github.ixrotro.trnightmare.gear.CrescentRoseItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Places each mode and view so a chosen point of the model lands on a target point, with per-view
 * scale and rotation.
 */
public class CrescentRoseGeoRenderer extends GeoItemRenderer<CrescentRoseItem> {
    // Grip points in model pixels, offset from (8, 8.16, 8); each is moved onto the
    // hand target when the item is held.
    private static final float[] SCYTHE_GRIP = {0.7F, 0.0F, -0.35F};
    private static final float[] GUN_GRIP = {2.4F, 6.0F, -0.35F};

    // Points moved onto the display centre in GUI / ground views.
    private static final float[] SCYTHE_CENTER = {-3.8F, 7.25F, -0.35F};
    private static final float[] GUN_CENTER = {1.55F, 7.85F, -0.35F};

    // Third-person held scythe: its grip point and the hand target it is moved to.
    private static final float[] SCYTHE_THIRD_GRIP = {-0.95F, 3.0F, -0.35F};
    private static final float[] SCYTHE_THIRD_HAND = {3.0F, 3.0F, 8.0F};

    // Default target: the display centre.
    private static final float[] MIDDLE = {8.0F, 8.0F, 8.0F};

    // Held (third / first person) and GUI / ground scales per mode.
    private static final float SCYTHE_THIRD_SCALE = 1.4F;
    private static final float SCYTHE_FIRST_SCALE = 0.46F;
    private static final float SCYTHE_ICON_SCALE = 0.33F;
    private static final float GUN_THIRD_SCALE = 1.4F;
    private static final float GUN_FIRST_SCALE = 1.05F;
    private static final float GUN_ICON_SCALE = 0.62F;

    public CrescentRoseGeoRenderer() {
        super(new CrescentRoseGeoModel());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        boolean firstPerson = displayContext.firstPerson();
        // Held means first person in either hand or third person in either hand; every other
        // context uses the icon branch.
        boolean held = firstPerson || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        boolean gun = CrescentRoseItem.isGun(stack);

        float scale;
        float yaw = 0.0F;
        float roll = 0.0F;
        float[] hand = MIDDLE;
        float[] grip;
        // Only the third-person scythe uses its own hand target; all other cases target MIDDLE.
        if (held && !gun && !firstPerson) {
            // Third-person held scythe: own hand target, rolled -45 degrees.
            grip = SCYTHE_THIRD_GRIP;
            hand = SCYTHE_THIRD_HAND;
            scale = SCYTHE_THIRD_SCALE;
            roll = -45.0F;
        } else {
            if (held) {
                // First-person held (either side) and third-person gun held either side.
                grip = gun ? GUN_GRIP : SCYTHE_GRIP;
                // Third-person gun and scythe share the same 1.4 scale.
                scale = gun ? (firstPerson ? GUN_FIRST_SCALE : GUN_THIRD_SCALE)
                        : (firstPerson ? SCYTHE_FIRST_SCALE : SCYTHE_THIRD_SCALE);
            } else {
                // GUI / ground: mode-specific centre point, scale and lean.
                grip = gun ? GUN_CENTER : SCYTHE_CENTER;
                scale = gun ? GUN_ICON_SCALE : SCYTHE_ICON_SCALE;
                // The gun icon is turned 180 degrees and leans +30, while the scythe icon leans
                // -45.
                yaw = gun ? 180.0F : 0.0F;
                roll = gun ? 30.0F : -45.0F;
            }
        }

        // Order matters: move to the target, rotate, scale, then shift the grip to the origin, so
        // rotation and scaling pivot on the grip. Example: the third-person scythe grip sits at
        // (7.05, 11.16, 7.65) px, which is shifted by (-0.4406, -0.6975, -0.4781) blocks.
        poseStack.pushPose();
        // Dividing by 16 converts model pixels to blocks.
        poseStack.translate(hand[0] / 16.0F, hand[1] / 16.0F, hand[2] / 16.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        poseStack.scale(scale, scale, scale);
        poseStack.translate(-(8.0F + grip[0]) / 16.0F, -(8.16F + grip[1]) / 16.0F,
                -(8.0F + grip[2]) / 16.0F);
        super.renderByItem(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
        // Matches pushPose, so the caller's pose is unchanged afterwards.
        poseStack.popPose();
    }
}
