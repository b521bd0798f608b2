package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeCircleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the siege circle's block model, the circle effect driven by its
 * charge, casters and cooldown, the beam while firing, and a health bar
 * for a while after it is hurt.
 */
public class SiegeCircleRenderer extends EntityRenderer<SiegeCircleEntity> {

    public static final String MODEL = "siege_circle";

    public SiegeCircleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0;
    }

    @Override
    public boolean shouldRender(SiegeCircleEntity mob, Frustum frustum,
                                double camX, double camY, double camZ) {
        // While the beam is active, cull against the box spanning its
        // origin and target; otherwise against the entity box.
        if (mob.fireAge(0) >= 0 && mob.fireAge(0) < 28f) {
            // The 28-tick beam window matches the duration check and value in render.
            return frustum.isVisible(new AABB(mob.origin(), mob.target())
                    .inflate(4));
        }
        return frustum.isVisible(mob.getBoundingBox().inflate(2, 2.5, 2));
    }

    @Override
    public ResourceLocation getTextureLocation(SiegeCircleEntity mob) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(SiegeCircleEntity mob, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        float t = mob.tickCount + partial;
        long seed = mob.getId();
        float rot = Mth.rotLerp(partial, mob.yRotO, mob.getYRot());

        // ── the model, lit at least at block/sky level 10 ──
        int lit = Math.max(light, LightTexture
                .pack(10, 10));
        // The model is turned to 180° minus the interpolated yaw.
        NationBlockRenderer.drawModel(MODEL, 180f - rot,
                ItemStack.EMPTY, -1,
                pose, buffers, lit, t, seed);

        // ── effects relative to the entity ──
        Vec3 cam = entityRenderDispatcher.camera.getPosition()
                .subtract(mob.getPosition(partial));
        var m = new Matrix4f(pose.last().pose());
        var layers = new VFXHelper.Layers();

        VFXHelper.Firing.siegeCircle(layers, m, cam, Vec3.ZERO,
                t, 1.5f, mob.charge(), mob.casters(),
                mob.cooldownFraction(), seed);

        float beam = mob.fireAge(partial);
        if (beam >= 0 && beam < 28f) {
            // origin() is built on the current position, so this is the fixed lift above the
            // drawn circle.
            Vec3 beamFrom = mob.origin().subtract(mob.position());
            Vec3 beamTo = mob.target().subtract(mob.getPosition(partial));
            VFXHelper.Firing.siegeCircleBeam(layers, m, cam,
                    beamFrom, beamTo, beam,
                    28f, 0.7f, mob.atDome(),
                    seed * 31L);
        }

        // Health bar once damaged, fading out between 70 and 100 ticks
        // after the last hit.
        float hurt = mob.hurtAge(partial);
        // The 0.999 threshold treats near-full health as full, so no bar is shown.
        if (mob.healthFraction() < 0.999f && hurt < 100f) {
            // Fully opaque until 70 ticks after the hit, gone by 100.
            float fade = 1f - VFXHelper.MathHelper.smoothstep(70f, 100f, hurt);
            VFXHelper.Firing.chastiefolHealthBar(layers, m, cam,
                    new Vec3(0, 2.3, 0), 1.4f, mob.healthFraction(), fade);
        }
        layers.emit(buffers, pose.last().pose());
        super.render(mob, yaw, partial, pose, buffers, light);
    }
}
