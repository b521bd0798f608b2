/*
 * Draws a gravity-collapse projectile in one of three phases, picked by isLaunched and
 * hasImpacted: a growing orb at the owner's palm, a flying core with a trailing streak, and the
 * collapse field after impact. Every position is made relative to the entity's interpolated
 * position, so the camera and the origin are passed as offsets. Each phase fills a fresh
 * VFXHelper.Layers, which is emitted once with the current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity;
import com.github.ixrotro.trnightmare.entity.beam.GravityCollapseEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders {@link GravityCollapseEntity} through the VFX helper:
 * {@link VFXHelper.Firing#gravityCore} while it forms and flies, and
 * {@link VFXHelper.Firing#gravityCollapse} once it lands.
 */
public class GravityCollapseRenderer extends EntityRenderer<GravityCollapseEntity> {

    public GravityCollapseRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(GravityCollapseEntity entity, Frustum frustum, double x, double y, double z) {
        // Returns true for every call, so the effect is drawn wherever the entity is, even outside
        // the view frustum.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(GravityCollapseEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GravityCollapseEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Tick count plus partial tick gives a smooth time for the growth and the launch and
        // impact offsets.
        float t = entity.tickCount + partialTick;
        Vec3 basePos = entity.getPosition(partialTick);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(basePos);
        VFXHelper.Layers v = new VFXHelper.Layers();
        float coreR = entity.getCoreRadius();
        // Fraction of the channelled charge, passed on as the formation glow level.
        float charge = (float) entity.getCharge() / entity.getMaxCharge();

        if (!entity.isLaunched()) {
            // Formation: the orb grows at the owner's palm and ramps its glow with the channelled charge.
            Vec3 origin = Vec3.ZERO;
            LivingEntity owner = entity.getOwnerClient();
            if (owner != null) {
                // The orb sits at the owner's palm, measured from the entity; with no owner on the
                // client it stays at the entity.
                origin = DeathStreakEntity.palmPosition(owner, partialTick).subtract(basePos);
            }
            // The eased growth factor scales the core radius and is also passed as its own
            // argument.
            float grown = VFXHelper.MathHelper.easeOutCubic(VFXHelper.MathHelper.grow(t, 8f));
            VFXHelper.Firing.gravityCore(v, null, cam, origin, t, coreR * grown, charge, grown, entity.getId());
        } else if (!entity.hasImpacted()) {
            // Flight: the core trails a fading streak that lengthens after launch.
            float D = Math.min(coreR * 12f, 1f + (t - entity.getLaunchedAt()) * 1.2f);
            Vec3 tail = entity.getDir().scale(-D);
            // Runs backwards along the flight direction, fading from 0.5 at the core to 0 at the
            // tail, in one colour.
            VFXHelper.Billboards.streak(v.glow, null, Vec3.ZERO, tail, coreR * 2.2f, 0f,
                    VFXHelper.Colors.pack(0.5f, 0x7B3BFF), VFXHelper.Colors.pack(0f, 0x7B3BFF), cam);
            VFXHelper.Firing.gravityCore(v, null, cam, Vec3.ZERO, t, coreR, 1f, 1f, entity.getId());
        } else {
            // Time since impact drives the collapse animation from its start.
            float linger = t - entity.getImpactAt();
            VFXHelper.Firing.gravityCollapse(v, null, cam, Vec3.ZERO, linger, entity.getFieldTicks(),
                    entity.getCollapseTicks(), 80f, entity.getRadius(), coreR, entity.getId());
        }

        // Emits after whichever branch ran, so every phase draws through the same matrix.
        v.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
