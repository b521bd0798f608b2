/*
 * Renders Mycelor by turning an action code and action age into MycelorPose fields, then emitting
 * the body and, during a slash, a slash ribbon. The static draw method takes a plain Mob so Spore
 * Clones can reuse it, with the decoy flag switching off the body glow and fading the ribbon. Hurt
 * and light values come from DeathKnightRenderer helpers, and the storm and grapple envelopes come
 * from HellMothEmpressRenderer.env. Both renderers compute the entity-relative camera before
 * calling draw.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.netherboss.SporekingMycelorEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Sporeking Mycelor renderer: gathers the entity's state into a
 * {@link VFXHelper.Firing.MycelorPose} and emits it through the shared Layers pipeline.
 */
public class SporekingMycelorRenderer extends EntityRenderer<SporekingMycelorEntity> {

    /** Model height used for the body and slash visuals. */
    public static final float HEIGHT = 3.6f;

    public SporekingMycelorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.0f;
    }

    @Override
    public boolean shouldRender(SporekingMycelorEntity entity,
                                Frustum frustum,
                                double camX, double camY, double camZ) {
        // The distance check runs first, then the box is padded by 4 blocks so limbs reaching past
        // the hitbox are not culled.
        return entity.shouldRender(camX, camY, camZ)
                && frustum.isVisible(entity.getBoundingBox().inflate(4.0));
    }

    @Override
    public ResourceLocation getTextureLocation(SporekingMycelorEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /**
     * Shared body pipeline for Mycelor and his Spore Clones; {@code decoy} marks a clone.
     */
    static void draw(Mob entity, int action, float age, boolean bloom, boolean decoy,
                     float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                     Vec3 camera, int packedLight) {
        // This is the entity's total age for idle motion, while the age parameter is the age of
        // the current action.
        float tick = entity.tickCount + partialTick;
        Vec3 forward = Vec3.directionFromRotation(0f,
                Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot));
        // Walk speed is scaled by 1.6 and capped at 1, and the walk phase advances at 0.55 of the
        // walk animation position.
        float move = Mth.clamp(entity.walkAnimation.speed(partialTick) * 1.6f, 0f, 1f);
        float swing = entity.walkAnimation.position(partialTick) * 0.55f;

        // A slash value of -1 means no slash is active. The ribbon below is added only when slash
        // is 0 or more.
        float slash = -1f, storm = 0f, throwHeld = 0f, dash = 0f, mix = 0f;
        float grapple = 0f;
        // Bloom keeps the laser fully on for every action except 6, which replaces it with its own
        // ramp.
        float laser = bloom ? 1f : 0f;
        switch (action) {
            case 1 -> slash = Mth.clamp(age / 30f, 0f, 1f);
            case 2 -> storm = HellMothEmpressRenderer.env(age, 14f, 34f);
            case 3 -> throwHeld = Mth.clamp(age / 30f, 0f, 1f);
            case 4 -> {
                // Crouch during the first 10 ticks, then airborne while off the ground.
                dash = age < 10f ? Mth.clamp(age / 10f, 0f, 1f) : 0f;
                mix = age >= 10f && !entity.onGround() ? 1f : 0f;
            }
            case 5 ->
                    grapple = HellMothEmpressRenderer.env(age, 18f, 40f);
            case 6 -> {
                grapple = HellMothEmpressRenderer.env(age, 24f, 60f);
                // The laser ramps in over 24 ticks. For example, age 12 gives 0.5, whatever the
                // bloom flag says.
                laser = Mth.clamp(age / 24f, 0f, 1f);
            }
            default -> {
            }
        }
        // The body fades out over 20 death ticks, and the same value lowers the alpha passed
        // below.
        float dying = entity.deathTime > 0
                ? Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f) : 0f;
        // Decoys never glow.
        float body = decoy ? 0f : laser;
        VFXHelper.Firing.MycelorPose pose = new VFXHelper.Firing.MycelorPose(
                move, swing, 0f, 0f, slash, storm, throwHeld, dash, mix, grapple,
                laser, body, decoy ? 1f : 0f, dying,
                DeathKnightRenderer.hurt(entity, partialTick),
                DeathKnightRenderer.NecroLight.of(entity, partialTick, packedLight));

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The body alpha is 1 - dying, so it reaches 0 after 20 death ticks.
        VFXHelper.Firing.sporekingMycelor(layers, null, camera, Vec3.ZERO, forward,
                tick, HEIGHT, pose, 1f - dying, entity.getId());
        // The slash ribbon follows the cleave; it is fainter on decoys.
        if (slash >= 0f) {
            VFXHelper.Firing.sporekingSlash(layers, null, camera, Vec3.ZERO, forward,
                    HEIGHT, slash, decoy ? 0.6f : 1.0f);
        }
        // The body and ribbon are emitted together after both have been added.
        layers.emit(buffer, poseStack.last().pose());
    }

    @Override
    public void render(SporekingMycelorEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Vec3 camera = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));
        // Mycelor himself is drawn with decoy set to false, so his body can glow.
        draw(entity, entity.action(), entity.actionAge(partialTick), entity.bloom(),
                false, partialTick, poseStack, buffer, camera, packedLight);
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
