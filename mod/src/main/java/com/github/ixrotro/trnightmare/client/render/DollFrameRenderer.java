/*
 * Draws a doll frame: a stand topped by a doll assembled from separate part models. It is turned
 * to the entity's yaw and rocked sideways while the shake counter is positive. drawFrame is static
 * and needs no entity, only a type, pose, buffers, light, age and seed. It draws in the caller's
 * current pose space, with offsets in 1/16-block pixels above a 1-block lift.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.golemancy.DollFrameEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.DollType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class DollFrameRenderer extends EntityRenderer<DollFrameEntity> {

    private static final float PX = 0.0625F;
    /**
     * Base height of the doll above the frame origin; every part offset is added to it.
     */
    private static final float LIFT = 1.0F;

    public DollFrameRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.4F;
    }

    @Override
    public ResourceLocation getTextureLocation(DollFrameEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DollFrameEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource source, int packedLight) {
        // A sine of shake that fades as shake counts down; e.g. shake 4 and partial 0 give
        // sin(7.2) * 2, about 1.59 degrees.
        float wobble = entity.shake() > 0
                ? Mth.sin((entity.shake() - partial) * 1.8F) * entity.shake() * 0.5F
                : 0.0F;

        // Push and pop keep the yaw and wobble out of the pose passed on to super.render.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - entity.getYRot()));
        pose.mulPose(Axis.ZP.rotationDegrees(wobble));

        float age = entity.tickCount + partial;
        drawFrame(entity.dollType(), pose, source, packedLight, age, entity.getId());
        pose.popPose();

        super.render(entity, yaw, partial, pose, source, packedLight);
    }

    public static void drawFrame(DollType type, PoseStack pose, MultiBufferSource source, int packedLight, float age, long seed) {
        int worldLight = packedLight;
        // All doll parts share one colour, the type colour mixed with a fixed colour at factor
        // 0.55; the stand takes the type's accent instead.
        int stoneDoll = VFXHelper.Colors.lerpRgb(0.55F, type.rgb(), 0xB8B2A6);

        NationBlockRenderer.drawModel("doll_frame_stand", 0.0F, ItemStack.EMPTY,
            type.accent(), pose, source, worldLight, age, seed);

        // side is only -1 or 1, mirroring legs 2 px and arms 6 px out, with the arms tilted 12
        // degrees outward.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(side * 2.0F * PX, LIFT - 3.0F * PX, 0.0F);
            NationBlockRenderer.drawModel("doll_leg", 0.0F, ItemStack.EMPTY,
                stoneDoll, pose, source, worldLight, age, seed);
            pose.popPose();
        
            pose.pushPose();
            pose.translate(side * 6.0F * PX, LIFT + 7.0F * PX, 0.0F);
            pose.mulPose(Axis.ZP.rotationDegrees(side * 12.0F));
            NationBlockRenderer.drawModel("doll_arm", 0.0F, ItemStack.EMPTY,
                stoneDoll, pose, source, worldLight, age, seed);
            pose.popPose();
        }

        pose.pushPose();
        pose.translate(0.0F, LIFT + 9.0F * PX, 0.0F);
        NationBlockRenderer.drawModel("doll_" + type.id() + "_body", 0.0F, ItemStack.EMPTY,
            stoneDoll, pose, source, worldLight, age, seed);
        // The head stays inside the body's push, so it inherits the 9 px offset and only adds the
        // 8 degree pitch.
        pose.mulPose(Axis.XP.rotationDegrees(8.0F));
        NationBlockRenderer.drawModel("doll_head", 0.0F, ItemStack.EMPTY,
            stoneDoll, pose, source, worldLight, age, seed);
        pose.popPose();
    }
}
