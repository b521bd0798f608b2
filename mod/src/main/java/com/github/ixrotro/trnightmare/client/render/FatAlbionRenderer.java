/*
 * Renders the Fat Albion without any model, using VFXHelper layers only. render reads the entity's
 * action id, action age, walk animation, hurt and death timers, turns them into eased weights
 * inside a FatPose, and passes that to the layers together with the camera offset, the body facing
 * and the height. Positions are relative to the interpolated entity position and are emitted with
 * the stack's current pose. brightness turns packed light into a factor with a floor, and ease is
 * the smoothstep that shapes every action curve.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.albion.FatAlbionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Fat Albion entirely through the VFX layers, from a pose built
 * out of its current action, walk, hurt and death state.
 */
public class FatAlbionRenderer extends EntityRenderer<FatAlbionEntity> {
    public FatAlbionRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 3.5F;
    }

    @Override
    public boolean shouldRender(FatAlbionEntity fat, Frustum frustum, double x, double y, double z) {
        // After the entity's own distance check the box is padded by 0.6 × width + 4, so a width
        // of 5 adds 7 blocks.
        if (!fat.shouldRender(x, y, z)) return false;
        double size = fat.getBbWidth() * 0.6 + 4.0;
        return frustum.isVisible(fat.getBoundingBox().inflate(size));
    }

    @Override
    public ResourceLocation getTextureLocation(FatAlbionEntity fat) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(FatAlbionEntity fat, float entityYaw, float partialTicks,
                       PoseStack stack, MultiBufferSource buffers, int light) {
        float time = fat.tickCount + partialTicks;
        Vec3 pos = fat.getPosition(partialTicks);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(pos);
        float bodyYaw = Mth.rotLerp(partialTicks, fat.yBodyRotO, fat.yBodyRot);
        Vec3 facing = Vec3.directionFromRotation(0f, bodyYaw);
        float height = fat.getBbHeight();
        int action = fat.action();
        float actionAge = fat.actionAge(partialTicks);
        float walk = Mth.clamp(fat.walkAnimation.speed(partialTicks) * 1.6f, 0f, 1f);
        float phase = fat.walkAnimation.position(partialTicks) * 0.3f;

        float inhale = 0f;
        float lean = 0f;
        float mouth = 0f;
        // -1 means no punch; action 1 sets only the arm in use to a 0..1 progress.
        float rightPunch = -1f;
        float leftPunch = -1f;
        float inward = 0f;
        // -1 means no foreshadow; action 4 passes its raw age in ticks.
        float foreshadow = -1f;
        switch (action) {
            case 1 -> {
                float punch = Mth.clamp(actionAge / 26f, 0f, 1f);
                if (fat.leftArm()) leftPunch = punch;
                else rightPunch = punch;
                // A punch lasts 26 ticks; for the first 45% the body leans back to -0.06, then it
                // arcs forward, peaking at 0.14 when punch is 0.725, since (0.725 - 0.45) / 0.55 =
                // 0.5 and sin(π/2) = 1.
                lean = punch < 0.45f ? -0.06f * ease(punch / 0.45f)
                        : 0.14f * Mth.sin(Mth.clamp((punch - 0.45f) / 0.55f, 0f, 1f) * 3.1415927f);
                mouth = 0.4f * Mth.sin(punch * 3.1415927f);
            }
            case 2 -> {
                if (actionAge < 26f) {
                    float charge = ease(actionAge / 26f);
                    inhale = charge;
                    mouth = charge;
                    inward = charge;
                    lean = -0.08f * charge;
                } else {
                    // Release after the 26-tick charge.
                    float after = actionAge - 26f;
                    // After the charge, mouth closes over 10 ticks, inhale falls within 3, inward
                    // drops linearly to 0 in 3 (0.5 at 1.5 ticks), and lean eases out over 14.
                    float release = 1f - ease(after / 10f);
                    mouth = release;
                    inhale = release * (1f - ease(after / 3f));
                    inward = Math.max(0f, 1f - after / 3f);
                    lean = 0.12f * release * (1f - ease(after / 14f));
                }
            }
            case 3 -> {
                // Rises over 22 ticks and falls over the next 30, so k reaches 1 exactly at tick
                // 22.
                float k = actionAge < 22f ? ease(actionAge / 22f)
                        : 1f - ease((actionAge - 22f) / 30f);
                lean = -0.14f * k;
                mouth = 0.8f * k;
                inhale = 0.4f * k;
            }
            case 4 -> {
                foreshadow = actionAge;
                // Eases in over the first 8 ticks and out between ticks 42 and 50; at age 46 the
                // second factor is 1 - ease(0.5) = 0.5.
                float k = ease(actionAge / 8f) * (1f - ease((actionAge - 50f + 8f) / 8f));
                lean = -0.05f * k;
            }
            default -> {
            }
        }

        float hurt = 0f;
        if (fat.hurtTime > 0 && fat.hurtDuration > 0) {
            // Remaining hurt fraction, 1 just after a hit; it is clamped to 0..1 when the pose is
            // built.
            hurt = (fat.hurtTime - partialTicks) / fat.hurtDuration;
        }
        float alpha = 1f;
        if (fat.deathTime > 0) {
            // Over 20 ticks of dying the body fades out and leans up to 0.3 further forward.
            float dying = Mth.clamp((fat.deathTime + partialTicks) / 20f, 0f, 1f);
            alpha = 1f - dying;
            lean += 0.3f * dying;
        }

        VFXHelper.Firing.FatPose pose = new VFXHelper.Firing.FatPose(
                walk, phase, inhale, lean, mouth, rightPunch, leftPunch, inward,
                fat.cannonGrowth(partialTicks), foreshadow, Mth.clamp(hurt, 0f, 1f),
                brightness(fat, partialTicks, light));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.fatAlbion(layers, null, cam, Vec3.ZERO, facing, time, height,
                pose, alpha, fat.getId());
        layers.emit(buffers, stack.last().pose());
        super.render(fat, entityYaw, partialTicks, stack, buffers, light);
    }

    /** Combines block and sky light into one brightness, never below 0.42. */
    private static float brightness(FatAlbionEntity fat, float partialTicks, int packedLight) {
        // A level that is not a ClientLevel gets full brightness.
        if (fat.level() instanceof ClientLevel level) {
            DimensionType dimension = level.dimensionType();
            float world = LightTexture.getBrightness(dimension, LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(dimension, LightTexture.sky(packedLight))
                    * level.getSkyDarken(partialTicks);
            // Takes the brighter of block light and darkened sky light and maps 0..1 onto 0.42..1,
            // so 0.5 gives 0.71.
            return 0.42f + 0.58f * Mth.clamp(Math.max(world, sky), 0f, 1f);
        }
        return 1f;
    }

    private static float ease(float value) {
        // Clamping first makes ages outside a window settle at 0 or 1, which the action curves
        // above depend on.
        float x = Mth.clamp(value, 0f, 1f);
        return x * x * (3f - 2f * x);
    }
}
