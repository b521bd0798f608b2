/*
 * Draws the light and dark spirits with no model. Each frame it gathers the interpolated facing,
 * walk animation, lighting, death fade and the spirit's current action, then builds all geometry
 * into one VFXHelper.Layers batch emitted in the entity's pose. Greater element spirits get a body
 * shaped by castAmount, plus attack effects for each action from drawGreaterAttack. Owls, and
 * every other spirit drawn as a stag, get a strike pulse and, during action 2, a beam. The camera
 * and action target are made relative to the entity's interpolated position so they share the
 * pose's origin.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.LightDarkSpiritConfig;
import com.github.ixrotro.trnightmare.entity.spirit.GreaterElementSpiritEntity;
import com.github.ixrotro.trnightmare.entity.spirit.LightDarkSpirit;
import com.github.ixrotro.trnightmare.entity.spirit.SpiritHits;
import com.github.ixrotro.trnightmare.entity.spirit.SpiritOwlEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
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
 * Shared client renderer for the Light / Dark spirit family. Bodies and attacks are
 * drawn through {@link VFXHelper}.
 */
public class LightDarkSpiritRenderer<T extends Mob & LightDarkSpirit> extends EntityRenderer<T> {
    public LightDarkSpiritRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.4f;
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // This check uses distance alone. Within 128 blocks the spirit renders even when it is off
        // screen, because the frustum is never consulted.
        return entity.distanceToSqr(camX, camY, camZ) < 128.0 * 128.0;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        float time = entity.tickCount + partialTick;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        Vec3 bodyFacing = Vec3.directionFromRotation(0.0f, bodyYaw);
        Vec3 origin = entity.getPosition(partialTick);
        Vec3 camera = this.entityRenderDispatcher.camera.getPosition().subtract(origin);
        float limbAnim = entity.walkAnimation.position(partialTick);
        float limbSpeed = entity.walkAnimation.speed(partialTick);
        // Fades to 0 over 20 ticks of dying. Entities that are alive stay fully opaque.
        float alpha = entity.deathTime > 0 ? 1f - Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f) : 1f;
        float blockLight = LightTexture.block(packedLight);
        float skyLight = LightTexture.sky(packedLight);
        // Brightness has a floor of 0.35. Full darkness gives 0.35, light 15 gives 1.0, and light
        // 6 gives 0.35 + 0.65 * 0.4 = 0.61.
        float brightness = 0.35f + 0.65f * Mth.clamp(Math.max(blockLight, skyLight) / 15f, 0f, 1f);
        int action = ((LightDarkSpirit) entity).spiritAction();
        float actionAge = ((LightDarkSpirit) entity).spiritActionAge(partialTick);
        // The action's target point, expressed relative to the entity origin, just like the
        // camera.
        Vec3 actionAt = ((LightDarkSpirit) entity).spiritActionAt().subtract(origin);
        boolean dark = ((LightDarkSpirit) entity).darkSpirit();

        VFXHelper.Layers bodyLayers = new VFXHelper.Layers();
        if (entity instanceof GreaterElementSpiritEntity) {
            float castAmount = castAmount(action, actionAge, dark);
            VFXHelper.Firing.spiritGreater(bodyLayers, null, camera, bodyFacing, time,
                    castAmount, alpha, brightness, dark, entity.getId());
            drawGreaterAttack(bodyLayers, camera, entity, action, actionAge, actionAt, dark);
        } else {
            // Action 1 is a half sine over 8 ticks, peaking at 1 at age 4. Outside the range 0 to
            // 8 it is 0.
            float strike = action == 1 && actionAge >= 0f && actionAge < 8f
                    ? Mth.sin(actionAge / 8f * Mth.PI) : 0f;
            if (entity instanceof SpiritOwlEntity) {
                VFXHelper.Firing.spiritOwl(bodyLayers, null, camera, bodyFacing, time,
                        strike, alpha, brightness);
            } else {
                VFXHelper.Firing.spiritStag(bodyLayers, null, camera, bodyFacing, time, limbAnim, limbSpeed,
                        strike, alpha, brightness);
            }
            // Beam fired from the front of the body.
            if (action == 2 && actionAge >= 0f && actionAge < 10f) {
                // The beam starts at 70% of the body height, pushed half the body width forward
                // along the interpolated facing.
                Vec3 muzzle = new Vec3(0.0, entity.getBbHeight() * 0.7, 0.0)
                        .add(bodyFacing.scale(entity.getBbWidth() * 0.5));
                VFXHelper.Firing.spiritBeam(bodyLayers, null, camera, muzzle, actionAt,
                        actionAge, 10f, 0.32f, dark);
            }
        }
        bodyLayers.emit(bufferSource, poseStack.last().pose());
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Ramps from 0 to 1 over the first 5 ticks of the action's duration and back to 0 over the
     * last 5. For action 2, which lasts 22 ticks, age 2 gives 0.4, age 10 gives 1, and age 20
     * gives 0.4. Unknown actions, a negative age and an age at or past the duration all return 0.
     */
    private static float castAmount(int action, float actionAge, boolean dark) {
        float duration = switch (action) {
            case 1 -> 8f;
            case 2 -> 22f;
            // The dark true darkness runs for 50 ticks and the light solar flare for 30, the same
            // windows drawGreaterAttack uses for action 3.
            case 3 -> dark ? 50f : 30f;
            case 4 -> 36f;
            case 5 -> 16f;
            default -> 0f;
        };
        if (duration <= 0f || actionAge < 0f || actionAge >= duration) {
            return 0f;
        }
        return Math.min(1f, Math.min(actionAge / 5f, (duration - actionAge) / 5f));
    }

    private void drawGreaterAttack(VFXHelper.Layers layers, Vec3 camera, T entity, int action,
                                   float age, Vec3 actionAt, boolean dark) {
        // A negative age means the action has not started, so nothing is drawn.
        if (age < 0f) return;
        LightDarkSpiritConfig config = LightDarkSpiritConfig.get();
        // This uses the current yBodyRot rather than the interpolated yaw from render, placing the
        // muzzle one block ahead at 80% of the height.
        Vec3 muzzle = new Vec3(0.0, entity.getBbHeight() * 0.8, 0.0)
                .add(Vec3.directionFromRotation(0.0f, entity.yBodyRot).scale(1.0));
        switch (action) {
            case 1 -> {
                if (age < 10f) VFXHelper.Firing.spiritBeam(layers, null, camera, muzzle,
                        actionAt, age, 10f, 0.28f, dark);
            }
            case 2 -> {
                if (age < 12f) {
                    // Action 2 charges for 12 ticks with progress age/12, then fires a 10-tick
                    // beam whose local age restarts at 0. The whole attack spans 22 ticks, which
                    // matches castAmount.
                    VFXHelper.Firing.spiritCharge(layers, null, camera, muzzle, age / 12f, dark);
                } else if (age < 22f) {
                    VFXHelper.Firing.spiritBeam(layers, null, camera, muzzle, actionAt, age - 12f, 10f, 0.85f, dark);
                }
            }
            case 3 -> {
                if (dark) {
                    // The effect radii come from LightDarkSpiritConfig as read on each frame.
                    if (age < 50f) VFXHelper.Firing.spiritTrueDarkness(layers, null, camera, actionAt,
                            (float) config.trueDarknessRadius, age, 50f, entity.getId());
                } else if (age < 30f) {
                    VFXHelper.Firing.spiritSolarFlare(layers, null, camera, actionAt,
                            (float) config.solarFlareRadius, age, 14f, 30f, entity.getId());
                }
            }
            case 4 -> {
                long start = ((LightDarkSpirit) entity).spiritActionStart();
                // Eight shafts start 3 ticks apart, and each lasts 12 ticks. At age 10, strikes 0
                // to 3 are active with ages 10, 7, 4 and 1. The last shaft starts at 21 and ends
                // at 33. Each one is offset from the target by rainOffset, which is keyed on the
                // action start and the strike index.
                for (int i = 0; i < 8; i++) {
                    float strikeAge = age - i * 3f;
                    if (!(strikeAge >= 0f && strikeAge < 12f)) {
                        continue;
                    }
                    VFXHelper.Firing.spiritSolarShaft(layers, null, camera, actionAt.add(SpiritHits.rainOffset(start, i)),
                            (float) config.solarRainRadius, strikeAge / 12f);
                }
            }
            default -> { }
        }
    }
}
