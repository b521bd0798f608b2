/*
 * Computes a ReaperPose each frame from walk, swing, spread stride, dash lean, death and hurt, and
 * has VFXHelper queue the figure at the entity-local origin. Emitting the layers with the current
 * pose matrix draws it. It reuses the Death Knight renderer's tint, hurt and light helpers, so the
 * two mobs respond to damage and lighting in the same way.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.necro.DeathReaperEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Death Reaper from {@link VFXHelper.Firing} effects, sharing the Death Knight's tint, hurt and light
 * helpers.
 */
public class DeathReaperRenderer extends EntityRenderer<DeathReaperEntity> {

    public DeathReaperRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(DeathReaperEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DeathReaperEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        float t = entity.tickCount + partial;
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partial));
        // Horizontal facing from the interpolated body yaw, with pitch fixed at 0.
        Vec3 facing = Vec3.directionFromRotation(0f, Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot));

        float actAge = entity.actionAge(partial);
        // Action 1 is a swing over 24 ticks; action 2 spreads out and back over 8.
        float swing = entity.action() == 1 ? Mth.clamp(actAge / 24f, 0f, 1f) : -1f;
        // Rises to 1 at 4 ticks into action 2 and is back to 0 at 8, staying 0 afterwards.
        float stride = entity.action() == 2
                ? Mth.sin(Mth.clamp(actAge / 8f, 0f, 1f) * Mth.PI) : 0f;

        float fade = entity.deathTime > 0 ? 1f - Mth.clamp((entity.deathTime + partial) / 20f, 0f, 1f) : 1f;

        float hurt = DeathKnightRenderer.hurt(entity, partial);
        // During a swing the lean peaks at 0.22 at mid-swing. Otherwise a resting lean of 0.06 is
        // reduced by the stride, reaching -0.04 at full stride.
        float dash = swing >= 0 ? 0.22f * Mth.sin(swing * Mth.PI) : 0.06f - 0.1f * stride;
        dash -= 0.1f * hurt;   // leans back when hurt

        VFXHelper.Firing.ReaperPose p = new VFXHelper.Firing.ReaperPose(
                Mth.clamp(entity.walkAnimation.speed(partial) * 1.6f, 0f, 1f),
                entity.walkAnimation.position(partial) * 0.5f,
                swing, stride, dash,
                entity.deathTime > 0 ? 1f - fade : 0f,
                hurt, DeathKnightRenderer.NecroLight.of(entity, partial, light));

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.deathReaper(layers, null, cam, Vec3.ZERO, facing, t,
                entity.getBbHeight(), p, DeathKnightRenderer.tint(entity), fade, entity.getId());
        layers.emit(buffers, pose.last().pose());
        // The base renderer runs after the effects are queued, keeping its default per-entity
        // drawing such as the name tag.
        super.render(entity, yaw, partial, pose, buffers, light);
    }
}
