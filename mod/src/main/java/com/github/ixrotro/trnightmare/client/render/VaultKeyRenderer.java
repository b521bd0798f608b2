/*
 * Draws the vault key entity each frame without a model or texture. It interpolates the entity's
 * position, body yaw and animation clock, and converts its current action code and action age into
 * 0..1 pose channels. It packs these with walk, phase, death, hurt and necro-light values into a
 * KeyPose, has VFXHelper.Firing.vaultKey fill a fresh Layers, and emits those layers with the
 * current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.endboss.VaultKeyEntity;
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
 * Renders the {@link VaultKeyEntity} procedurally through {@link VFXHelper.Firing#vaultKey}: the entity's current
 * action and its age are turned into the pose channels of a {@link VFXHelper.Firing.KeyPose}.
 */
public class VaultKeyRenderer extends EntityRenderer<VaultKeyEntity> {

    /** Height in blocks the key is drawn at. */
    public static final float HEIGHT = 2.9f;

    public VaultKeyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.6f;
    }

    /**
     * Widens the frustum test by 3 blocks on every side, so parts drawn outside the hitbox are not
     * culled while they are still on screen.
     */
    @Override
    public boolean shouldRender(VaultKeyEntity e, Frustum f, double camX, double camY, double camZ) {
        return e.shouldRender(camX, camY, camZ) && f.isVisible(e.getBoundingBox().inflate(3.0));
    }

    @Override
    public ResourceLocation getTextureLocation(VaultKeyEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(VaultKeyEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float animTick = e.tickCount + partial;
        // Camera offset from the interpolated entity position: the key is built in entity-local
        // space, which is why Vec3.ZERO is passed as its origin below.
        Vec3 fromCam = entityRenderDispatcher.camera.getPosition().subtract(e.getPosition(partial));
        Vec3 facing = Vec3.directionFromRotation(0f, Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot));

        int action = e.action();
        float t = e.actionAge(partial);
        // Walk speed is scaled by 1.6 and capped, so a speed of 0.3 gives 0.48 and any speed of
        // 0.625 or more gives a full walk.
        float walkAmount = Mth.clamp(e.walkAnimation.speed(partial) * 1.6f, 0f, 1f);
        float walkPhase = e.walkAnimation.position(partial) * 0.6f;
        boolean phase2 = e.alone();

        // Stays -1 outside action 1, which keeps it apart from the 0..1 range of a flurry in
        // progress; the other channels rest at 0.
        float flurry = -1f;
        float castHands = 0f, dashAmount = 0f, insert = 0f,
                tilt = 0f, reveal = 0f, decayDivide = 0f, slam = 0f;
        // Action codes as reported by VaultKeyEntity#action().
        switch (action) {
            case 1 -> flurry = Mth.clamp(t / (float) e.flurryTicks(), 0f, 1f);
            case 2 -> {
                float windup = 12f;
                float dashLead = 6f;
                // Hands rise over the 12-tick windup and then drop straight to 0.
                castHands = t < windup ? Mth.clamp(t / windup, 0f, 1f) : 0f;
                float dashClock = t - windup;
                // Dash stays 0 during the windup, holds at 1 for 6 ticks and then falls to 0 over
                // the next 6; at t = 21, dashClock is 9 and (9 - 6) / 6 gives 0.5, so dash is 0.5.
                dashAmount = dashClock < 0f ? 0f : 1f - Mth.clamp((dashClock - dashLead) / dashLead, 0f, 1f);
            }
            case 4 -> {
                insert = Mth.clamp(t / 6f, 0f, 1f);
                // Tilt starts only once the 6-tick insert is complete and reaches 1 at tick 32; at
                // t = 19 it is 13 / 26 = 0.5.
                tilt = Mth.clamp((t - 6f) / 26f, 0f, 1f);
            }
            case 5 -> reveal = HellMothEmpressRenderer.env(t, 4f, 34f);
            case 6 -> decayDivide = HellMothEmpressRenderer.env(t, 14f, 30f);
            // The lift holds at 1 while the key is airborne or within its first 4 ticks, and drops
            // to 0 on the ground.
            case 7 -> slam = e.onGround() && t > 4f ? 0f : 1f; // lift, then impact
            case 8 -> reveal = 0.6f * HellMothEmpressRenderer.env(t, 10f, 40f);
            default -> {
            }
        }

        float necro = DeathKnightRenderer.NecroLight.of(e, partial, light);
        // Ramps over the 20-tick death; at deathTime 10 it is 0.5, which makes the alpha passed
        // below 1 - 0.3 = 0.7, and it never drops under 0.4.
        float dissolve = e.deathTime > 0 ? Mth.clamp((e.deathTime + partial) / 20f, 0f, 1f) : 0f;

        VFXHelper.Firing.KeyPose pose2 = new VFXHelper.Firing.KeyPose(
                walkAmount, walkPhase, flurry, e.flurryHits().length, castHands, dashAmount, insert, tilt,
                decayDivide, reveal, slam, phase2 ? 1f : 0f, dissolve,
                DeathKnightRenderer.hurt(e, partial), necro);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.vaultKey(layers, null, fromCam, Vec3.ZERO, facing, animTick, HEIGHT, pose2,
                1f - dissolve * 0.6f, e.getId());
        layers.emit(buffer, pose.last().pose());

        super.render(e, yaw, partial, pose, buffer, light);
    }
}
