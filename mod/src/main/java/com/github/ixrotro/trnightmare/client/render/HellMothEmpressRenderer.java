/*
 * Draws the hell moth empress with no model of its own. render maps her numeric action and its age
 * through env into a single pose weight, then sets the wing flap timing, hurt flash and death
 * dissolve. It packs all of this into a MothEmpressPose and passes it to
 * VFXHelper.Firing.hellMothEmpress through one Layers emit. The hurt value and the lighting come
 * from DeathKnightRenderer helpers.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.hell.HellMothEmpressEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * HELL MOTH EMPRESS. The body art is the shared VFXHelper.Firing figure; this renderer builds
 * the MothEmpressPose from her current action and its age, plus the hurt flash and death
 * dissolve, then hands it to the figure. No geometry and no model here.
 */
public class HellMothEmpressRenderer extends EntityRenderer<HellMothEmpressEntity> {

    public HellMothEmpressRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Casts a 1.6-block shadow under the figure.
        this.shadowRadius = 1.6f;
    }

    /** cull against the body box widened by 8 blocks. */
    @Override
    public boolean shouldRender(HellMothEmpressEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity's distance check runs first, then the frustum test against the body box
        // widened by 8 blocks.
        return entity.shouldRender(camX, camY, camZ)
                && frustum.isVisible(entity.getBoundingBox().inflate(8.0));
    }

    @Override
    public ResourceLocation getTextureLocation(HellMothEmpressEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;   /* immediate-mode: nothing ever binds */
    }

    /** 0->1->0 envelope: eases in toward the peak, fades out over the last 8 ticks of the total. */
    static float env(float age, float peakAt, float total) {
        // A smoothstep ramp that reaches 1 at 0.8 × peakAt, with the divisor floored at 1; peakAt
        // 14 peaks at 11.2 ticks, and age 11 gives about 0.999.
        float k = net.minecraft.util.Mth.clamp(age / Math.max(1f, peakAt * 0.8f), 0f, 1f);
        k = k * k * (3f - 2f * k);
        // The fade-out starts at total minus 8. For total 30, age 26 gives 0.5 and age 30 gives 0,
        // and any age beyond total stays at 0.
        float out = 1f - net.minecraft.util.Mth.clamp((age - (total - 8f)) / 8f, 0f, 1f);
        return k * out;
    }

    @Override
    public void render(HellMothEmpressEntity entity, float entityYaw, float partial,
                       PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        float time = entity.tickCount + partial;
        Vec3 camRel = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partial));
        Vec3 facing = Vec3.directionFromRotation(0f,
                net.minecraft.util.Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot));

        int action = entity.action();
        float age = entity.actionAge(partial);
        float spread = 1f, rear = 0f, cast = 0f, lash = 0f, swoop = 0f, moult = 0f;
        boolean rouse = entity.sleek();
        // The flap phase advances with time: 0.5 per tick while sleek, otherwise 0.36, and action
        // 4 overrides either with 0.8.
        float flap = time * (rouse ? 0.5f : 0.36f);

        switch (action) {
            // Each env call sets only its own weight, so at most one of lash, rear, cast or swoop
            // is nonzero in a frame.
            case 1 -> lash = env(age, 11f, 22f);
            case 2 -> rear = env(age, 14f, 30f);
            case 3 -> cast = env(age, 12f, 40f);
            case 4 -> flap = time * 0.8f;
            case 5 -> swoop = env(age, 12f, 36f);
            // Moult runs 0→1 over 46 ticks, while spread dips along the sine to 0.4 at age 23 and
            // returns to 1 at age 46.
            case 6 ->
                    { moult = net.minecraft.util.Mth.clamp(age / 46f, 0f, 1f);
                      spread = 1f - 0.6f * (float) Math.sin(moult * Math.PI); }
            default -> { }
        }

        /* hit flash + death dissolve */
        float hurt = DeathKnightRenderer.hurt(entity, partial);
        float poseA = 1f, dissolve = 0f;
        if (entity.deathTime > 0) {
            // Dissolve climbs over 20 ticks of death, and poseA falls by the same amount;
            // deathTime 10 gives 0.5 for both.
            dissolve = net.minecraft.util.Mth.clamp((entity.deathTime + partial) / 20f, 0f, 1f);
            poseA = 1f - dissolve;
        }

        VFXHelper.Firing.MothEmpressPose pose3 =
                new VFXHelper.Firing.MothEmpressPose(
                        flap, spread, 0f, 0f, rear, cast, lash, swoop, moult,
                        rouse ? 1f : 0f, dissolve, hurt,
                        DeathKnightRenderer.NecroLight.of(entity, partial, packedLight));
        // The entity id seeds the figure so her random detail stays fixed between frames.
        long seed = entity.getId();
        VFXHelper.Layers layers =
                new VFXHelper.Layers();
        VFXHelper.Firing.hellMothEmpress(layers, null, camRel, Vec3.ZERO, facing,
                time, 6f, pose3, poseA, seed);
        layers.emit(bufferSource, pose.last().pose());
        super.render(entity, entityYaw, partial, pose, bufferSource, packedLight);
    }
}
