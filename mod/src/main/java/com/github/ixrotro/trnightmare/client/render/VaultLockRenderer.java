/*
 * Draws the vault lock entity procedurally each frame. It interpolates the position, body yaw and
 * clock, and maps the action code and action age onto slam, shove, brace, open, swing and broken
 * channels. It adds walk, guard flash, death, hurt and necro light to build a LockPose, which
 * VFXHelper.Firing.vaultLock writes into a fresh Layers that is emitted with the current pose
 * matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.endboss.VaultLockEntity;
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
 * Renders the {@link VaultLockEntity} procedurally through {@link VFXHelper.Firing#vaultLock}: the entity's current
 * action and its age are turned into the pose channels of a {@link VFXHelper.Firing.LockPose}.
 */
public class VaultLockRenderer extends EntityRenderer<VaultLockEntity> {

    /** Height in blocks the lock is drawn at. */
    public static final float HEIGHT = 3.6f;

    public VaultLockRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.5f;
    }

    @Override
    public boolean shouldRender(VaultLockEntity e, Frustum f, double camX, double camY, double camZ) {
        // Widens the culling box by 4 blocks, so the tall lock is not culled while parts of it are
        // still visible.
        return e.shouldRender(camX, camY, camZ) && f.isVisible(e.getBoundingBox().inflate(4.0));
    }

    @Override
    public ResourceLocation getTextureLocation(VaultLockEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(VaultLockEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float animTick = e.tickCount + partial;
        Vec3 fromCam = entityRenderDispatcher.camera.getPosition().subtract(e.getPosition(partial));
        Vec3 facing = Vec3.directionFromRotation(0f, Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot));

        int action = e.action();
        float t = e.actionAge(partial);
        float walkAmount = Mth.clamp(e.walkAnimation.speed(partial) * 1.6f, 0f, 1f);
        // The gait phase advances at 0.4 per unit of walk position, slower than the key's 0.6.
        float walkPhase = e.walkAnimation.position(partial) * 0.4f;

        // Stays -1 unless action 1 is running; during it, the slam ramps from 0 to 1 over 40
        // ticks.
        float slam = -1f;
        float shove = 0f;
        float brace = 0f;
        float openAmount = 0f;
        float swing = 0f;
        // A lone lock starts fully broken; action 6 replaces this with a 24-tick ramp, so at t =
        // 12 it is 0.5.
        float broken = e.alone() ? 1f : 0f;
        // Action codes as reported by VaultLockEntity#action().
        switch (action) {
            case 1 -> slam = Mth.clamp(t / 40f, 0f, 1f);
            case 2 -> shove = HellMothEmpressRenderer.env(t, 12f, 34f);
            // Actions 3 and 4 both open with a full swing and differ only in their envelope
            // window, 64 against 44 ticks.
            case 3 -> {
                openAmount = HellMothEmpressRenderer.env(t, 12f, 64f);
                swing = 1f;
            }
            case 4 -> {
                openAmount = HellMothEmpressRenderer.env(t, 12f, 44f);
                swing = 1f;
            }
            case 5 -> {
                brace = HellMothEmpressRenderer.env(t, 6f, 60f);
                // The swing begins after 6 ticks of bracing and reaches 1 at tick 32; at t = 19 it
                // is 0.5.
                swing = Mth.clamp((t - 6f) / 26f, 0f, 1f);
            }
            case 6 -> broken = Mth.clamp(t / 24f, 0f, 1f);
            default -> { }
        }

        float necro = DeathKnightRenderer.NecroLight.of(e, partial, light);
        // The 20-tick death ramp also lowers the alpha passed below, from 1 down to 0.4.
        float dissolve = e.deathTime > 0 ? Mth.clamp((e.deathTime + partial) / 20f, 0f, 1f) : 0f;

        VFXHelper.Firing.LockPose pose2 = new VFXHelper.Firing.LockPose(
                walkAmount, walkPhase, slam, shove, brace, openAmount, swing, broken,
                e.guardFlash(partial), dissolve, DeathKnightRenderer.hurt(e, partial), necro);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.vaultLock(layers, null, fromCam, Vec3.ZERO, facing, animTick, HEIGHT, pose2,
                1f - dissolve * 0.6f, e.getId());
        layers.emit(buffer, pose.last().pose());

        super.render(e, yaw, partial, pose, buffer, light);
    }
}
