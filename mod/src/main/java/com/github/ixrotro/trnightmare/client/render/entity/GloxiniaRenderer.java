/*
 * Draws Gloxinia with GeckoLib and then adds effects over the model within the same render call.
 * The order matters here. cosmeticLayer.beginFrame clears the stored bone poses, super.render runs
 * the layer's renderForBone to refill them, and only then does draw place the wings and armor. The
 * wing spread, the fade during death and a chest morph effect all depend on her current action and
 * how far into it she is.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.GloxiniaEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class GloxiniaRenderer extends GeoEntityRenderer<GloxiniaEntity> {
    private static final float WING_SPREAD_TICKS = 8f;

    private final GloxiniaCosmeticLayer cosmeticLayer;

    public GloxiniaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GloxiniaModel());
        this.shadowRadius = 0.6f;
        this.cosmeticLayer = new GloxiniaCosmeticLayer(this);
        addRenderLayer(cosmeticLayer);
    }

    /**
     * Culls against an inflated bounding box, since the VFX reach past the entity's own box.
     */
    @Override
    public boolean shouldRender(GloxiniaEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.shouldRender(camX, camY, camZ)) {
            return false;
        }
        // The box grows by 4 blocks on every side so that effects reaching beyond her body are not
        // culled while she is just off screen.
        return frustum.isVisible(entity.getBoundingBox().inflate(4.0));
    }

    /**
     * Wing spread for the action: the wings open over the first {@link #WING_SPREAD_TICKS}
     * ticks and close over the last ones; actions without a spread stay at rest.
     */
    private static float wingSpread(int action, float actionAge) {
        // spreadTicks is the length of the action, over which the wings open and then close again.
        // Actions not listed keep the wings at a resting 0.2.
        int spreadTicks = switch (action) {
            case 2 -> 70;
            case 8 -> 50;
            case 3, 9 -> 30;
            case 6 -> 20;
            default -> 0;
        };
        if (spreadTicks == 0) {
            return 0.2f;
        }
        // Worked example for action 6, which lasts 20 ticks. At age 4, min(4, 16)/8 = 0.5, giving
        // a spread of 0.6. At age 10 the value clamps to 1, giving 1.0. At age 18, 2/8 = 0.25,
        // giving 0.4.
        float inOut = Mth.clamp(Math.min(actionAge, spreadTicks - actionAge) / WING_SPREAD_TICKS, 0f, 1f);
        return Mth.lerp(inOut, 0.2f, 1f);
    }

    @Override
    public void render(GloxiniaEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Must come before super.render, since the layer collects bone poses during that call.
        cosmeticLayer.beginFrame();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        float time = entity.tickCount + partialTick;
        int action = entity.action();
        float age = entity.actionAge(partialTick);
        float alpha;
        if (entity.deathTime > 0) {
            // Fades out over 20 ticks of dying: a deathTime of 10 with a partialTick of 0 gives an
            // alpha of 0.5, and from 20 on the alpha is 0.
            alpha = 1f - Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f);
        } else {
            alpha = 1f;
        }
        // Takes the brighter of block light and sky light and scales it to the range 0 to 1.
        float lightLevel = Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight)) / 15f;
        cosmeticLayer.draw(entity, bufferSource, time, partialTick, wingSpread(action, age), lightLevel, alpha);

        // Morph VFX around the chest once the action reaches its morph tick.
        boolean morph = action == 8 || action == 9 || action == 3;
        if (morph) {
            // Action 8 starts morphing at tick 25 with the larger portal size of 3.5. Actions 3
            // and 9 start at tick 12 with 1.8.
            int at = action == 8 ? 25 : 12;
            float morphAge = age - at;
            if (morphAge >= 0f) {
                // The camera position is made relative to the interpolated entity position, which
                // matches the origin of the pose the layers are emitted in.
                Vec3 camera = this.entityRenderDispatcher.camera.getPosition()
                        .subtract(entity.getPosition(partialTick));
                Vec3 centre = new Vec3(0, entity.getBbHeight() * 0.55, 0);
                VFXHelper.Layers morphLayers = new VFXHelper.Layers();
                float morphPortal = action == 8 ? 3.5f : 1.8f;
                VFXHelper.Firing.basquiasMorph(morphLayers, null, camera, centre, morphAge, morphPortal,
                        alpha, entity.getId());
                morphLayers.emit(bufferSource, poseStack.last().pose());
            }
        }
    }
}
