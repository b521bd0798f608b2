/*
 * Draws the End bosses' short-lived effect entities by mapping each kind number to one
 * VFXHelper.Firing effect and emitting the collected layers into the render buffers. shouldRender
 * builds the culling box from the effect's radius, adds extra height for kinds 12, 15 and 16, and
 * stretches the box to the far end for line-shaped kinds. render makes the camera and far end
 * relative to the effect's interpolated position, so each effect is built around Vec3.ZERO and
 * placed by the pose matrix. Kinds without a case draw nothing.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.endboss.EndFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the End bosses' transient effect entities: routes each kind to its {@code VFXHelper.Firing}
 * effect and hands the layers to the buffers.
 */
public class EndFxRenderer extends EntityRenderer<EndFxEntity> {

    public EndFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero shadow radius means no shadow is drawn under any effect.
        this.shadowRadius = 0f;
    }

    /** Kinds that stretch from the effect to {@code to()}; only these extend the culling box to it. */
    private static boolean linear(int kind) {
        return switch (kind) {
            // Each of these kinds is passed rel, the offset to to(), in render; kind 13 takes the
            // coordinates of to() as separate numbers instead, so it is not listed.
            case 3, 4, 5, 6, 8, 10, 11, 14, 17, 18 -> true;
            default -> false;
        };
    }

    @Override
    public boolean shouldRender(EndFxEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        int kind = entity.kind();
        // Kind 13 passes the three coordinates of to() to the sweep as separate numbers, and its z
        // also sets the box size here.
        double size = kind == 13 ? entity.to().z : entity.radius();
        // Taller box for the falling star, the void lance and the void rescue.
        double vertical = (kind == 12 || kind == 15
                || kind == 16) ? 18.0 : 6.0;
        // Example: radius 4 gives a margin of 7 blocks sideways and 10 vertically, or 22
        // vertically for kinds 12, 15 and 16.
        AABB box = entity.getBoundingBox().inflate(size + 3.0, size + vertical, size + 3.0);
        // The far end gets the same sideways margin, and minmax joins the two boxes so either end
        // keeps the effect visible.
        if (linear(kind)) box = box.minmax(new AABB(entity.to(), entity.to()).inflate(size + 3.0));
        return frustum.isVisible(box);
    }

    @Override
    public ResourceLocation getTextureLocation(EndFxEntity entity) {
        // No base texture: everything is drawn through the VFX layers.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(EndFxEntity entity, float entityYaw, float plusPartialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        Vec3 pos = entity.getPosition(plusPartialTick);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos); // camera relative to the effect

        // Continuous tick clock, used only by the chorus pod; the other effects read the entity's
        // own age.
        float f = entity.tickCount + plusPartialTick;
        float age = entity.age(plusPartialTick);
        float dur = entity.life();
        float r = entity.radius();
        long seed = entity.getId();
        int data = entity.data(); // per-kind extra value
        // Dimmed by the light level at the effect.
        float bright = 0.45f + 0.55f * Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight)) / 15f;

        Vec3 to = entity.to();        // world position of the far end
        Vec3 rel = to.subtract(pos);  // the far end relative to the effect

        VFXHelper.Layers layers = new VFXHelper.Layers();
        switch (entity.kind()) {
            case 1 -> VFXHelper.Firing.endShock(layers, null, cam, Vec3.ZERO, r, age, data);
            case 2 -> VFXHelper.Firing.endNova(layers, null, cam, Vec3.ZERO, r, age, data, seed);
            // Progress is age over life; the max of 1 keeps a zero or tiny life from dividing by
            // zero.
            case 3 -> VFXHelper.Firing.chorusPod(layers, null, cam, Vec3.ZERO, rel, age / Math.max(1f, dur), r, f);
            case 4 -> VFXHelper.Firing.chorusLine(layers, null, cam, Vec3.ZERO, rel, r, age, 16f, dur, bright, seed);
            case 5 -> VFXHelper.Firing.graftBurst(layers, null, cam, Vec3.ZERO, rel, r, age, dur, data, seed);
            case 6 -> VFXHelper.Firing.lashStrip(layers, null, cam, Vec3.ZERO, rel, r, age, data, dur);
            case 7 -> VFXHelper.Firing.slamWave(layers, null, cam, Vec3.ZERO, r, age, dur, data);
            case 8 -> VFXHelper.Firing.vaultBeam(layers, null, cam, Vec3.ZERO, rel, r, age, data, 16f);
            case 9 -> VFXHelper.Firing.tumblerBurst(layers, null, cam, Vec3.ZERO, r, data, age, 16f, dur, bright, seed);
            case 10 -> VFXHelper.Firing.lungeLine(layers, null, cam, Vec3.ZERO, rel, r, age, data, dur);
            case 11 -> VFXHelper.Firing.starLine(layers, null, cam, Vec3.ZERO, rel, r, age, data, dur, seed);
            case 17 -> VFXHelper.Firing.erasedFloor(layers, null, cam, pos, Vec3.ZERO, rel, r, age, data, dur);
            case 12 -> VFXHelper.Firing.fallingStar(layers, null, cam, Vec3.ZERO, r, age, data, dur, seed);
            case 18 -> VFXHelper.Firing.rollPath(layers, null, cam, Vec3.ZERO, rel, r, age, data, dur);
            // This sweep gets a fixed 40 ticks in place of the entity's life.
            case 13 -> VFXHelper.Firing.alidadeSweep(layers, null, cam, Vec3.ZERO, to.x, to.y, to.z, r, age, data, 40f);
            case 14 -> VFXHelper.Firing.unmakingCut(layers, null, cam, Vec3.ZERO, rel, r, age, data, dur);
            case 15 -> VFXHelper.Firing.voidLance(layers, null, cam, Vec3.ZERO, r, age, data, dur, seed);
            case 16 -> VFXHelper.Firing.voidRescue(layers, null, cam, Vec3.ZERO, r, age, dur);
            default -> { }
        }
        // The layers hold effect-relative geometry, so the current pose matrix alone places them
        // in the world.
        layers.emit(buffer, poseStack.last().pose());
    }
}
