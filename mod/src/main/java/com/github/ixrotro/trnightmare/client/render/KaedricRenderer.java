/*
 * Draws the paladin without a model. The current action and its age set the animation weights of a
 * PaladinPose, and VFXHelper builds the body into a Layers batch around Vec3.ZERO, with the camera
 * made relative to the entity. Actions 1, 2 and 4 then add a swing effect with styles 0, 1 and 2
 * before the batch is emitted.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.labyrinth.KaedricEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class KaedricRenderer extends EntityRenderer<KaedricEntity> {

    public KaedricRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.7F;
    }

    @Override
    public boolean shouldRender(KaedricEntity e, Frustum f, double x, double y, double z) {
        return e.shouldRender(x, y, z) && f.isVisible(e.getBoundingBox().inflate(4.0D));
    }

    @Override public ResourceLocation getTextureLocation(KaedricEntity e) { return TextureAtlas.LOCATION_BLOCKS; }

    @Override
    public void render(KaedricEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float t = entity.tickCount + partialTick;
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        Vec3 forward = Vec3.directionFromRotation(0.0F, bodyYaw);

        int action = entity.actionId();
        float age = entity.actionAge(partialTick);
        float walk = Mth.clamp(entity.walkAnimation.speed(partialTick) * 1.6F, 0.0F, 1.0F);
        float phase = entity.walkAnimation.position(partialTick) * 0.6F;
        // combo and plunge stay at -1 outside their actions and run from 0 to 1 inside them.
        float lean = 0.0F, combo = -1.0F, bash = 0.0F, plunge = -1.0F, rite = 0.0F, crouch = 0.0F;
        float wantGuard = entity.guarding() ? 1.0F : 0.0F;

        switch (action) {
            case 1: {
                combo = Mth.clamp(age / 32.0F, 0.0F, 1.0F);
                // The lean goes through one full sine wave over the 32-tick combo, its size
                // shrinking to half by the end; at combo 0.25 it is 0.14 times 0.875, about 0.12.
                lean = 0.14F * Mth.sin(combo * Mth.PI * 2.0F) * (1.0F - combo * 0.5F);
                break;
            }
            case 2: {
                float k = Mth.clamp(age / 22.0F, 0.0F, 1.0F);
                wantGuard = 1.0F;
                // With k over 22 ticks the bash is 0 until 0.4, rises linearly to 1 by 0.5, holds
                // to 0.6 and eases back to 0 at 1; at age 11, k is 0.5, so bash is 1 and the lean
                // is 0.20.
                bash = k < 0.40F ? 0.0F : k < 0.50F ? (k - 0.40F) / 0.10F : 1.0F - ease((k - 0.60F) / 0.40F);
                lean = 0.20F * bash - 0.06F * (k < 0.4F ? ease(k / 0.4F) : 0.0F);
                // The crouch eases to 0.20 during the wind-up, holds until k reaches 0.5, then
                // eases out by the end.
                crouch = 0.20F * (k < 0.4F ? ease(k / 0.4F) : 1.0F - ease((k - 0.5F) / 0.5F));
                break;
            }
            case 3: {
                plunge = Mth.clamp(age / 42.0F, 0.0F, 1.0F);
                // The crouch builds to 0.60 in the first 22 percent and is 0 in the air or before
                // halfway; after halfway on the ground it holds 0.50 until 0.6, then eases out.
                crouch = plunge < 0.22F ? 0.60F * ease(plunge / 0.22F)
                        : (entity.onGround() && plunge > 0.5F ? 0.50F * (1.0F - ease((plunge - 0.6F) / 0.4F)) : 0.0F);
                // Leans back 0.08 until halfway, then forward 0.30, held to 0.7 and eased to 0 at
                // the end.
                lean = plunge > 0.5F ? 0.30F * (1.0F - ease((plunge - 0.7F) / 0.3F)) : -0.08F;
                break;
            }
            case 4: {
                // Eases in over the first 12 ticks and out from tick 28 to 36.
                rite = ease(age / 12.0F) * (1.0F - ease((age - 28.0F) / 8.0F));
                lean = -0.12F * rite;
                break;
            }
        }

        float hurt = DeathKnightRenderer.hurt(entity, partialTick);
        float alpha = 1.0F;
        float dissolve = 0.0F;
        if (entity.deathTime > 0) {
            // Over the first 20 ticks of dying the body dissolves, fades and leans back by up to
            // 0.30 more.
            dissolve = Mth.clamp((entity.deathTime + partialTick) / 20.0F, 0.0F, 1.0F);
            alpha = 1.0F - dissolve;
            lean -= 0.30F * dissolve;
        }
        float rage = entity.raged() ? 1.0F : 0.0F;
        VFXHelper.Firing.PaladinPose p = new VFXHelper.Firing.PaladinPose(
                walk, phase, lean, combo, wantGuard, bash, plunge, rite, crouch, rage, dissolve, hurt,
                DeathKnightRenderer.NecroLight.of(entity, partialTick, light));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        float height = entity.getBbHeight();
        VFXHelper.Firing.ashenPaladin(layers, null, cam, Vec3.ZERO, forward, t, height, p, alpha, entity.getId());

        switch (action) {
            case 1:
                VFXHelper.Firing.ashenPaladinSwing(layers, null, cam, Vec3.ZERO, forward, t, height, 0, combo, rage);
                break;
            case 2:
                // The bash swing reuses the pose's 22-tick progress, so effect and body stay in
                // step.
                VFXHelper.Firing.ashenPaladinSwing(layers, null, cam, Vec3.ZERO, forward, t, height, 1,
                        Mth.clamp(age / 22.0F, 0.0F, 1.0F), rage);
                break;
            case 4:
                VFXHelper.Firing.ashenPaladinSwing(layers, null, cam, Vec3.ZERO, forward, t, height, 2,
                        Mth.clamp(age / 36.0F, 0.0F, 1.0F), rage);
                break;
        }
        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    private static float ease(float x) {
        float k = Mth.clamp(x, 0.0F, 1.0F);
        return k * k * (3.0F - 2.0F * k);
    }
}
