/*
 * Builds one Kythrax pose per frame from the entity's action id, action age, phase, walk animation
 * and death time, then hands it to the VFX helper at a camera-relative anchor. A switch on the
 * action decides which pose channels move and which swing shell, 0 to 3, to add. The hurt flash
 * and the death dissolve are applied after the switch, so they stack on top of any action. The
 * body and any shell are collected in one Layers object and emitted together against the current
 * pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.labyrinth.KythraxEntity;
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
 * Draws Kythrax entirely through {@link VFXHelper.Firing#kythrax}: the walk
 * cycle plus per-action pose envelopes, the phase-dependent wings and hover,
 * and a death dissolve. Actions with a weapon swing also draw the matching
 * {@link VFXHelper.Firing#kythraxSwing} shell, anchored at the caster.
 */
public class KythraxRenderer extends EntityRenderer<KythraxEntity> {

    public KythraxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.8f;
    }

    @Override
    public boolean shouldRender(KythraxEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        double reach = entity.action() == 6 ? 18 : 4; // action 6's swing reaches far past the body
        // The entity's own distance check runs first, so the frustum test is skipped for entities
        // it rejects.
        return entity.shouldRender(camX, camY, camZ)
                && frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(KythraxEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(KythraxEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int light) {
        float time = entity.tickCount + partialTick;
        // The camera minus the interpolated entity position makes Vec3.ZERO below stand for the
        // entity's feet in the helper's space.
        Vec3 anchor = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));
        float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Pitch is 0, so facing is horizontal; rotLerp takes the short way across the ±180° wrap.
        Vec3 facing = Vec3.directionFromRotation(0f, yaw);
        int action = entity.action();
        float age = entity.actionAge(partialTick);
        int phase = entity.phase();
        // The 1.6 gain saturates the step at walk speeds of 0.625 and above.
        float speed = Mth.clamp(entity.walkAnimation.speed(partialTick) * 1.6f, 0f, 1f);
        float pos = entity.walkAnimation.position(partialTick) * 0.55f; // model-units → cycle-units

        float step = speed, stride = pos, lean = 0f, pitch = 0f;
        float jaw = 0.1f + 0.05f * Mth.sin(time * 0.08f);
        float swingL = -1f, swingR = -1f, cast = 0f, weaponUp = 0f, wingSpread = 0f;
        float wings = phase >= 2 ? 1f : 0f, alpha = 1f;
        int shell = -1;
        float shellProgress = 0f;

        switch (action) {
            case 1 -> {
                // two slashes, right then left
                swingR = Mth.clamp(age / 20f, 0f, 1f);
                // The left slash trails the right by 10 ticks: at age 15 swingR is 0.75 and swingL
                // is 0.25.
                swingL = age < 10f ? -1f : Mth.clamp((age - 10f) / 20f, 0f, 1f);
                // One full sine period over 30 ticks: lean peaks at 0.12 at tick 7.5, is back to 0
                // at 15 and reaches -0.12 at 22.5.
                lean = 0.12f * Mth.sin(Mth.clamp(age / 30f, 0f, 1f) * (float) Math.PI * 2f);
                jaw = 0.5f;
                shell = 0;
                shellProgress = Mth.clamp(age / 30f, 0f, 1f);
            }
            case 2 -> {
                // fades out, stays hidden, then reappears mid-slash
                if (age < 8f) {
                    alpha = 1f - age / 8f;
                } else if (age < 12f) {
                    alpha = 0f;
                } else {
                    // At age 13.5, alpha is 0.5 and swingR is 0.15, so the slash starts while the
                    // body is still fading in.
                    alpha = Mth.clamp((age - 12f) / 3f, 0f, 1f);
                    swingR = Mth.clamp((age - 12f) / 10f, 0f, 1f);
                    jaw = 0.6f;
                }
                shell = 1;
                shellProgress = Mth.clamp(age / 26f, 0f, 1f);
            }
            case 3 -> {
                // raiseLower(age, 10, 32) rises over 8 ticks, holds full from tick 8 to tick 24,
                // then falls linearly to 0 at tick 32; at age 4 it gives 0.5.
                cast = raiseLower(age, 10, 32);
                lean = 0.1f * cast;
                jaw = 0.2f + 0.4f * cast;
            }
            case 4 -> {
                cast = raiseLower(age, 8, 30);
                weaponUp = 0.3f * cast;
                pitch = -0.15f * cast;
            }
            case 5 -> {
                weaponUp = raiseLower(age, 10, 48);
                cast = 0.5f * weaponUp;
                pitch = -0.35f * weaponUp;
                jaw = 0.3f + 0.4f * weaponUp;
            }
            case 6 -> {
                wingSpread = raiseLower(age, 20, 64);
                pitch = -0.2f * wingSpread;
                jaw = 0.3f + 0.6f * wingSpread;
                shell = 2;
                shellProgress = Mth.clamp(age / 64f, 0f, 1f);
            }
            case 7 -> {
                wingSpread = raiseLower(age, 22, 44);
                pitch = -0.4f * wingSpread;
                lean = -0.12f * wingSpread;
                jaw = 0.2f + 0.8f * wingSpread;
                if (phase == 2) {
                    // The line above sets wings to 1 for phase 2 and up, so only phase 2 unfolds
                    // them over 22 ticks here; phase 3 keeps them fully open.
                    wings = Mth.clamp(age / 22f, 0f, 1f); // wings unfold during the action
                }
                shell = 3;
                shellProgress = Mth.clamp(age / 44f, 0f, 1f);
            }
            default -> { }
        }

        float hail = DeathKnightRenderer.hurt(entity, partialTick); // hurt flash
        float cloak = 0f;
        if (entity.deathTime > 0) { // dissolve out while dying
            // The dissolve completes 20 ticks into death, and the multiply keeps any fade from
            // action 2.
            cloak = Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f);
            alpha *= 1f - cloak;
        }
        // In phase 2 and up, dread pulses between 0.25 and 0.35.
        float dread = phase >= 2 ? 0.3f + 0.05f * Mth.sin(time * 0.08f) : 0f;

        VFXHelper.Firing.KythraxPose pose = new VFXHelper.Firing.KythraxPose(
                step, stride, lean, pitch, jaw, swingR, swingL, cast, weaponUp,
                wingSpread, wings, dread, phase >= 3 ? 1f : 0f, cloak, hail,
                DeathKnightRenderer.NecroLight.of(entity, partialTick, light));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.kythrax(layers, null, anchor, Vec3.ZERO, facing, time,
                entity.getBbHeight(), pose, alpha, entity.getId());
        // Only actions 1, 2, 6 and 7 set a shell, so every other action draws just the body.
        if (shell >= 0) { // the swing shells: anchored at the caster
            VFXHelper.Firing.kythraxSwing(layers, null, anchor, Vec3.ZERO, facing,
                    time, entity.getBbHeight(), shell, shellProgress, 4f, 18f);
        }
        layers.emit(buffers, poseStack.last().pose());
        super.render(entity, entityYaw, partialTick, poseStack, buffers, light);
    }

    /** 0→1→0 over a window: smoothstep in, linear out over the last 8 ticks. */
    private static float raiseLower(float tick, float up, float end) {
        // The rise spans 80% of up, floored at one tick so that up = 0 cannot divide by zero.
        float k = Mth.clamp(tick / Math.max(1f, up * 0.8f), 0f, 1f);
        // close starts at end - 8 and reaches 1 at end, so the value is 0 from end onward.
        float close = Mth.clamp((tick - (end - 8f)) / 8f, 0f, 1f);
        return (k * k * (3f - 2f * k)) * (1f - close);
    }
}
