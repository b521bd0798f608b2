/*
 * Renders a siege tower by drawing a named block model turned to its interpolated yaw. While the
 * tower is damaged and was hit recently, it also draws a health bar above its bounding box that
 * fades out over time. The bar is built into a VFXHelper.Layers collection, emitted into the same
 * buffers, and the base class render runs last.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeTowerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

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

/**
 * Siege tower: the block model plus a health bar that fades out a while after
 * the last hit.
 */
public class SiegeTowerRenderer extends EntityRenderer<SiegeTowerEntity> {

    public static final String MODEL = "siege_tower";

    public SiegeTowerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.5f;
    }

    @Override
    public boolean shouldRender(SiegeTowerEntity entity, Frustum frustum, double x, double y, double z) {
        // Tests visibility of the bounding box grown by 2.5 blocks on each side rather than the
        // bare box, so the tower keeps rendering slightly past its own bounds.
        return frustum.isVisible(entity.getBoundingBox().inflate(2.5));
    }

    @Override
    public ResourceLocation getTextureLocation(SiegeTowerEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(SiegeTowerEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTick;
        // rotLerp interpolates along the shorter arc, so a yaw crossing the ±180 wrap does not
        // swing the tower the long way round.
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());

        NationBlockRenderer.drawModel(MODEL, 180f - yaw, ItemStack.EMPTY, -1,
                pose, buffers, packedLight, age, entity.getId());

        // Chastiefol health bar.
        float sinceHit = entity.hurtAge(partialTick);
        // The bar shows only below full health, with 0.999 allowing for float rounding, and only
        // while sinceHit is under 100.
        if (entity.healthFraction() < 0.999f && sinceHit < 100f) {
            Vec3 look = entityRenderDispatcher.camera.getPosition()
                    .subtract(entity.getPosition(partialTick));
            VFXHelper.Layers layers = new VFXHelper.Layers();
            // smoothstep gives 0 up to 70 and 1 at 100, so fade stays 1 until sinceHit reaches 70,
            // then eases to 0; at 85 it is 0.5.
            float fade = 1f - VFXHelper.MathHelper.smoothstep(70f, 100f, sinceHit);
            // The bar sits 1.2 above the top of the bounding box, and the copied matrix is
            // unaffected by later changes to the pose stack.
            VFXHelper.Firing.chastiefolHealthBar(layers, new Matrix4f(pose.last().pose()),
                    look, new Vec3(0, entity.getBbHeight() + 1.2, 0), 1.8f,
                    entity.healthFraction(), fade);
            layers.emit(buffers, pose.last().pose());
        }
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
