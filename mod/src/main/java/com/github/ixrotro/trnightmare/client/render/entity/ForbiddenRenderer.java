/*
 * Draws the projectile as a comet effect, with no model. It picks a travel direction, shifts the
 * pose to the hitbox centre, and measures the camera from that same point. It then builds one
 * forbiddenComet effect through VFXBuilder, with a short fade-in and the owner's spell cosmetics.
 * The seed comes from the entity id, so a projectile gets the same seed every frame.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.event.SpellCosmeticsClient;
import com.github.ixrotro.trnightmare.entity.projectile.ForbiddenProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class ForbiddenRenderer extends EntityRenderer<ForbiddenProjectile> {
    /**
     * Size passed to forbiddenComet; shouldRender's 4-block inflation gives the comet room beyond
     * the hitbox.
     */
    private static final float COMET_SIZE = 0.8F;

    public ForbiddenRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0F;
    }

    @Override
    public boolean shouldRender(ForbiddenProjectile entity, Frustum frustum, double camX, double camY, double camZ) {
        // Inflating the box by 4 blocks keeps the comet from being culled while its small hitbox
        // is just off screen.
        return frustum.isVisible(entity.getBoundingBoxForCulling().inflate(4.0D));
    }

    @Override
    public void render(ForbiddenProjectile entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Vec3 velocity = entity.getDeltaMovement();
        // Below a speed of 0.001 blocks per tick (length squared 1e-6), the facing rotation is
        // used, so a stalled projectile still has a direction.
        Vec3 travelDir = velocity.lengthSqr() > 1.0E-6D ? velocity
                : Vec3.directionFromRotation(entity.getXRot(), entity.getYRot());

        // The pose is about to be offset to the hitbox centre, so measure the camera from there.
        Vec3 center = entity.getPosition(partialTick).add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
        // Fades in over the first 3 ticks: at tick 1.5 the fade is 0.5.
        float fade = Mth.clamp((entity.tickCount + partialTick) / 3.0F, 0.0F, 1.0F);

        // The push and pop keep the half-height translate from leaking into later entity renders.
        poseStack.pushPose();
        poseStack.translate(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
        // The builder receives its own copy of the translated pose matrix. An owner of null passes
        // -1 to the cosmetics lookup.
        VFXBuilder.create()
                .matrix(new Matrix4f(poseStack.last().pose()))
                .camera(entityRenderDispatcher.camera.getPosition().subtract(center))
                .time(entity.tickCount + partialTick)
                .seed(entity.getId() * 31L)
                .effects().forbiddenComet(Vec3.ZERO, travelDir, COMET_SIZE, fade,
                        SpellCosmeticsClient.forbidden(entity.getOwner() == null ? -1 : entity.getOwner().getId())).done()
                .emit(poseStack, buffers);
        poseStack.popPose();
    }

    @SuppressWarnings("deprecation")
    @Override
    public ResourceLocation getTextureLocation(ForbiddenProjectile entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
