/*
 * Draws every HellFxEntity effect by mapping the entity's kind number to one VFXHelper.Firing
 * function in render. Each call receives the camera offset, the entity origin as Vec3.ZERO, and
 * the entity id as seed. Depending on the kind, it also gets some of the interpolated age, life,
 * radius, target point, packed data value and a light factor. shouldRender sizes the cull box from
 * the radius and, for the kinds that reach out, includes the target point. An unknown kind draws
 * nothing.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.hell.HellFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** renders every HellFxEntity effect by handing it, camera-relative, to the matching
 *  VFXHelper.Firing function chosen by the entity's kind. no model, no shadow. */
public class HellFxRenderer extends EntityRenderer<HellFxEntity> {

    public HellFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No shadow is drawn under the effect.
        this.shadowRadius = 0;
    }

    /** cull against the entity box widened to the effect's reach (taller upward/downward). */
    @Override
    public boolean shouldRender(HellFxEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity's distance check comes first, so only in-range effects reach the frustum
        // test.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        double r = entity.radius();
        // The horizontal margin is r+3 and the vertical margin is r+14; radius 2 gives 5 blocks
        // sideways and 16 up and down.
        net.minecraft.world.phys.AABB box = entity.getBoundingBox().inflate(r + 3.0, r + 14.0, r + 3.0);
        /* kinds that reach to a target point also include that point */
        int k = entity.kind();
        // Kinds 1, 9 and 15 are the ones that get the target relative to the entity in render, so
        // the box is grown to take in a 3-block cube around to().
        if (k == 1 || k == 9 || k == 15)
            box = box.minmax(new net.minecraft.world.phys.AABB(entity.to(), entity.to()).inflate(3.0));
        return frustum.isVisible(box);
    }

    @Override
    public ResourceLocation getTextureLocation(HellFxEntity entity) {
        /* immediate-mode renderer: nothing binds */
        return net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(HellFxEntity entity, float yaw, float partial,
                       PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        Vec3 base = entity.getPosition(partial);
        Vec3 camRel = entityRenderDispatcher.camera.getPosition().subtract(base);

        float age = entity.age(partial);
        float life = entity.life();
        float r = entity.radius();
        // The entity id as seed keeps each effect's random detail identical across frames.
        long seed = entity.getId();
        int sky = net.minecraft.client.renderer.LightTexture.sky(packedLight);
        int blk = net.minecraft.client.renderer.LightTexture.block(packedLight);
        // Raw light levels run 0..15, and the brighter of sky and block is mapped so 0 gives 0.45
        // and 15 gives 1.0; level 7 gives about 0.71.
        float lit = 0.45f + 0.55f * Math.max(sky, blk) / 15f;

        // Kinds 1, 9 and 15 pass this point minus base, while kinds 3, 10 and 14 pass it as
        // stored.
        Vec3 bTo = entity.to();                 /* effect target point */
        VFXHelper.Layers layers = new VFXHelper.Layers();

        switch (entity.kind()) {
            // Progress is age over life, with life floored at 1 so a zero or tiny life cannot blow
            // up the division.
            case 1 -> VFXHelper.Firing.empressSilkShot(layers, null, camRel, Vec3.ZERO,
                    bTo.subtract(base),
                    age / Math.max(1f, life), r, seed);
            case 2 -> VFXHelper.Firing.empressDust(layers, null, camRel, Vec3.ZERO, r, age, life, seed);
            case 3 -> VFXHelper.Firing.broodSac(layers, null, camRel, Vec3.ZERO,
                    bTo, age, life, lit, seed);
            case 4 -> VFXHelper.Firing.silkBurst(layers, null, camRel, Vec3.ZERO, age, r, seed);
            case 5 -> VFXHelper.Firing.grandmawBreach(layers, null, camRel, Vec3.ZERO,
                    age, r, 0xD9B77A, lit, seed);
            case 6 -> VFXHelper.Firing.grandmawWhirlpool(layers, null, camRel, Vec3.ZERO,
                    r, age, life, 0xD9B77A, seed);
            // The tremor is given a length of two ticks less than the entity's life.
            case 7 -> VFXHelper.Firing.grandmawTremor(layers, null, camRel, Vec3.ZERO,
                    r, age, life - 2f, 0xD9B77A, lit, seed);
            // The data value is split: its low byte goes in as one argument, and whether the bits
            // above it are positive goes in as a boolean.
            case 8 -> VFXHelper.Firing.garrowSpikes(layers, null, camRel, Vec3.ZERO,
                    r, entity.data() & 0xFF, age,
                    10f, life, (entity.data() >> 8) > 0, lit, seed);
            case 9 -> VFXHelper.Firing.garrowDevour(layers, null, camRel, Vec3.ZERO,
                    bTo.subtract(base), age, life, seed);
            case 10 -> VFXHelper.Firing.garrowHowl(layers, null, camRel, Vec3.ZERO, bTo, age, r);
            case 11 -> VFXHelper.Firing.dukeLance(layers, null, camRel, Vec3.ZERO,
                    r, age, 20f, entity.data(), lit, seed);
            case 12 -> VFXHelper.Firing.dukeWave(layers, null, camRel, Vec3.ZERO,
                    r, age, life, entity.data());
            case 13 -> VFXHelper.Firing.dukeShellBreak(layers, null, camRel, Vec3.ZERO,
                    age, r, lit, seed);
            case 14 -> VFXHelper.Firing.hellGate(layers, null, camRel, Vec3.ZERO,
                    bTo, r, age, life, lit, seed);
            case 15 -> VFXHelper.Firing.dukeNameTaken(layers, null, camRel, Vec3.ZERO,
                    bTo.subtract(base), age, life);
            case 16 -> VFXHelper.Firing.dukeShift(layers, null, camRel, Vec3.ZERO,
                    r, age, entity.data());
            default -> { }  /* unknown kind: render nothing */
        }

        // Only the effect layers are emitted; the base render is not called here.
        layers.emit(bufferSource, pose.last().pose());
    }
}
