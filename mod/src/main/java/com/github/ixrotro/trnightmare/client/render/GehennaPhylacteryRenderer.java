/*
 * Draws the phylactery through VFXHelper.Firing.gehennaPhylactery, using the entity's age, health
 * share, hit age and shatter age, with brightness derived from the packed light. While shatterAge
 * is negative, render also looks up the linked lich by id each frame. If that lich is alive, a
 * tether is added from the phylactery's center to a point on the lich. Both effects share one
 * Layers batch, which is emitted with the current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.gehenna.GehennaPhylacteryEntity;
import com.github.ixrotro.trnightmare.entity.gehenna.LichOfGehennaEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class GehennaPhylacteryRenderer extends EntityRenderer<GehennaPhylacteryEntity> {
    public GehennaPhylacteryRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5f;
    }

    @Override
    public boolean shouldRender(GehennaPhylacteryEntity entity, Frustum frustum, double x, double y, double z) {
        // The 24-block inflation keeps the entity drawn when only its far-reaching effects, such
        // as the tether to the lich, are on screen.
        return entity.shouldRender(x, y, z) && frustum.isVisible(entity.getBoundingBox().inflate(24.0D));
    }

    @Override
    public ResourceLocation getTextureLocation(GehennaPhylacteryEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GehennaPhylacteryEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float age = entity.age(partial);
        Vec3 position = entity.getPosition(partial);
        Vec3 cameraRelative = this.entityRenderDispatcher.camera.getPosition().subtract(position);
        Vec3 center = new Vec3(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
        // The brighter of block and sky light maps to 0.45..1.0; for example, light level 7 gives
        // 0.45 + 0.55·7/15 ≈ 0.71, so the effect never goes fully dark.
        float brightness = 0.45F + 0.55F * Mth.clamp(
                Math.max(LightTexture.block(light), LightTexture.sky(light)) / 15.0F, 0.0F, 1.0F);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        float destroyedAge = entity.shatterAge(partial);
        VFXHelper.Firing.gehennaPhylactery(layers, null, cameraRelative, center, age,
                30.0F, entity.healthShare(), entity.hitAge(partial),
                destroyedAge, brightness, entity.getId());
        // The tether is drawn only while shatterAge is negative.
        if (destroyedAge < 0.0F) {
            Entity lich = entity.level().getEntity(entity.lichId());
            // A missing entity, an entity of another type or a dead lich each skip the tether for
            // this frame.
            if (lich instanceof LichOfGehennaEntity gehenna && gehenna.isAlive()) {
                // The target sits at 62% of the lich's height and is expressed relative to the
                // phylactery, matching the local space of center.
                Vec3 target = gehenna.getPosition(partial).add(
                        0.0D, gehenna.getBbHeight() * 0.62D, 0.0D)
                        .subtract(position);
                VFXHelper.Firing.gehennaTether(layers, null, cameraRelative, center, target, age,
                        Mth.clamp(age / 30.0F, 0.0F, 1.0F));
            }
        }
        layers.emit(buffer, pose.last().pose());
        super.render(entity, yaw, partial, pose, buffer, light);
    }
}
