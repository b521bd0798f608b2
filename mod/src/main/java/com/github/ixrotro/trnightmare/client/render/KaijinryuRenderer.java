package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.magic.HellfireArtsConfig;
import com.github.ixrotro.trnightmare.entity.demon.KaijinryuEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The entity's body is an ash dragon's head drawn entirely through VFX: it
 * grows in with its jaws working, and once landed it swells and fades while a
 * {@link VFXHelper.Firing#hellfireBurst} expands from it. {@code size()} scales
 * the head.
 */
public class KaijinryuRenderer extends EntityRenderer<KaijinryuEntity> {

    public KaijinryuRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(KaijinryuEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        HellfireArtsConfig cfg = HellfireArtsConfig.get();
        // the head and the burst reach well past the bounding box: size the cull
        // box off the larger of the two so neither pops at the edges of view
        double reach = Math.max(cfg.kaijinryuSize * 1.6, cfg.kaijinryuRadius * 2.0) + 4.0;
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(KaijinryuEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(KaijinryuEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int light) {
        Vec3 pos = entity.getPosition(partialTick);
        // The VFX calls take the camera's offset from the entity as their anchor, not a world
        // position.
        Vec3 anchor = entityRenderDispatcher.camera.getPosition().subtract(pos);
        // anchor the effect at the middle of the bounding box
        Vec3 chest = new Vec3(0.0, entity.getBbHeight() * 0.5, 0.0);
        // Adding the partial tick keeps the jaw motion smooth between ticks.
        float time = entity.tickCount + partialTick;
        float age = entity.age(partialTick);
        float size = (float) entity.size();
        float breath = entity.power();
        // Seeding from the entity id keeps the random detail the same from frame to frame for one
        // entity.
        long seed = entity.getId();
        Vec3 eye = entity.getViewVector(partialTick);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        if (entity.landed()) {
            float sinceLand = entity.sinceBlast(partialTick);
            // Settle falls from 1 to 0 over the first 10 ticks after landing. At 5 ticks it is
            // 0.5, so the head is drawn at 1.15 times its size.
            float settle = 1f - Mth.clamp(sinceLand / 10f, 0f, 1f);
            // the head swells and fades out while the blast expands
            VFXHelper.Firing.ashDragonHead(layers, null, anchor, chest, eye, time,
                    size * (1f + 0.3f * (1f - settle)), 1f, 1f, breath, settle, seed);
            VFXHelper.Firing.hellfireBurst(layers, null, anchor, chest, sinceLand, 70f,
                    (float) HellfireArtsConfig.get().kaijinryuRadius, 0.5f + 0.5f * breath, seed);
        } else {
            float openTicks = 44f;
            // The face is fully formed at 80% of the opening time, which is age 35.2.
            float face = Mth.clamp(age / (openTicks * 0.8f), 0f, 1f);
            // Past 44 ticks the mouth starts at 0.4 and is fully open 10.8 ticks later, near age
            // 54.8.
            float mouth = age < openTicks
                    ? 0.2f * face + 0.1f * Mth.sin(time * 0.2f)   // gnashing as it grows
                    : Mth.clamp(0.4f + (age - openTicks) / 18f, 0f, 1f); // maw opens wide
            VFXHelper.Firing.ashDragonHead(layers, null, anchor, chest, eye, time,
                    size, face, mouth, breath, 1f, seed);
        }

        layers.emit(buffers, poseStack.last().pose());
        // Drawn after the layers so the base renderer can still add its name tag.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, light);
    }
}
