/*
 * Draws the Vesperine with no model, only VFXHelper.Firing geometry. render reads the current
 * action and its age, then sets eased pose values (wing flap, lean, head pitch, mandible, curl,
 * sting, reach) on top of speed-based defaults. It builds the body into one Layers object and
 * emits it once. Dash, pheromone and call/fury actions add a trail that starts at the stinger tip
 * computed from the same pose. Hurt flash and lighting come from DeathKnightRenderer helpers, and
 * dying fades the body and slows the wings over 20 ticks.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.labyrinth.VesperineEntity;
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
 * Renders the Vesperine entirely with the {@link VFXHelper.Firing} routines: the body is posed per
 * action, and the dash, pheromone and call/fury actions add a trail effect from the stinger.
 */
public class VesperineRenderer extends EntityRenderer<VesperineEntity> {

    /** Drawn size passed to the firing routines */
    private static final float SIZE = 3.0F;

    public VesperineRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.9F;
    }

    @Override
    public boolean shouldRender(VesperineEntity entity, Frustum frustum, double x, double y, double z) {
        // The box is inflated by 4 blocks so wings and body reaching past the hitbox are not
        // culled early.
        return entity.shouldRender(x, y, z) && frustum.isVisible(entity.getBoundingBox().inflate(4.0D));
    }

    @Override
    public ResourceLocation getTextureLocation(VesperineEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(VesperineEntity entity, float yaw, float pt, PoseStack poseStack,
                       MultiBufferSource buffer, int light) {
        float age = entity.tickCount + pt;
        // Camera offset from the interpolated position; the firing routines place the body at
        // Vec3.ZERO relative to the pose stack.
        Vec3 origin = this.entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(pt));
        float bodyYaw = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
        // Zero pitch keeps the heading horizontal, whatever the body is doing.
        Vec3 heading = Vec3.directionFromRotation(0.0F, bodyYaw);

        VesperineEntity.Action action = entity.action();
        float at = entity.actionAge(pt);

        // Defaults: wings flap and the body leans more the faster she moves
        Vec3 motion = entity.getDeltaMovement();
        // Only horizontal motion counts toward flapping and lean.
        float speed = (float) Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        // A speed of 0.1 gives a flap of 0.65, and any speed of 0.275 or more flaps at the full 1.
        float fly = Mth.clamp(0.45F + speed * 2.0F, 0.0F, 1.0F);
        float lean = Mth.clamp(speed * 1.2F, 0.0F, 0.35F);
        float headPitch = 0.0F, mandible = 0.1F, curl = 0.0F, sting = 0.0F, reach = 0.0F;
        // As set below, trail kind 0 is the dash, 1 is the pheromone and 2 is call/fury.
        int trail = -1;            // trail kind, -1 for none
        float trailK = 0.0F;       // trail progress

        switch (action) {
            case DASH_WINDUP -> {
                // The wind-up curls the tail and leans back over 14 ticks.
                float k = ease(at / 14.0F);
                curl = k; sting = k; lean = -0.15F * k; fly = 1.0F; mandible = 0.4F * k;
            }
            case DASH -> {
                curl = 1.0F; sting = 1.0F; lean = 0.45F; fly = 1.0F; reach = 1.0F;
                // The dash trail stays full until tick 12, then fades to 0 by tick 16.
                mandible = 0.7F; trail = 0; trailK = 1.0F - ease((at - 12.0F) / 4.0F);
            }
            case BITE -> {
                // Jaws gape then clamp down
                float k = Mth.clamp(at / 16.0F, 0.0F, 1.0F);
                // The jaws open over the first 45% of 16 ticks, then close by 70%; at k = 0.575
                // the mandible is 0.5.
                mandible = k < 0.45F ? ease(k / 0.45F) : 1.0F - ease((k - 0.45F) / 0.25F);
                lean = 0.25F * (float) Math.sin(k * Math.PI); reach = (float) Math.sin(k * Math.PI);
            }
            case VOLLEY -> {
                float k = Mth.clamp(at / 26.0F, 0.0F, 1.0F);
                // Aim ramps up over the first quarter of 26 ticks, holds, then drops over the last
                // 20%.
                float aim = ease(k / 0.25F) * (1.0F - ease((k - 0.8F) / 0.2F));
                curl = 0.75F * aim; sting = aim * (0.6F + 0.4F * Mth.sin(at * 1.4F));
                lean = -0.1F * aim; fly = 0.9F;
            }
            case PHEROMONE -> {
                float k = Mth.clamp(at / 20.0F, 0.0F, 1.0F);
                // after stays at 1 until tick 20 and falls to 0 by tick 30, so the pose relaxes
                // after the trail stops.
                float after = 1.0F - ease((at - 20.0F) / 10.0F);
                curl = 0.35F * k * after; mandible = 0.2F + 0.6F * k * after; headPitch = -0.3F * k * after;
                fly = 1.0F;
                if (at < 20.0F) {
                    trail = 1; trailK = k;
                }
            }
            case CALL, FURY -> {
                // Both actions ramp over 12 ticks; peak then falls over the final 10 ticks of a
                // 30-tick call or a 34-tick fury.
                int arch = action == VesperineEntity.Action.CALL ? 12 : 12;
                int total = action == VesperineEntity.Action.CALL ? 30 : 34;
                float peak = ease(at / arch) * (1.0F - ease((at - (total - 10)) / 10.0F));
                headPitch = -0.45F * peak; lean = -0.2F * peak; mandible = 0.2F + 0.8F * peak; fly = 1.0F;
                // Trail progress runs linearly across the action's total length.
                trail = 2; trailK = Mth.clamp(at / total, 0.0F, 1.0F);
            }
            default -> { }
        }

        float hit = DeathKnightRenderer.hurt(entity, pt);
        float alpha = 1.0F, death = 0.0F;
        if (entity.deathTime > 0) {
            death = Mth.clamp((entity.deathTime + pt) / 20.0F, 0.0F, 1.0F);
            alpha = 1.0F - death;
            // At death 0.5 the wings flap at half their value and alpha is 0.5.
            fly *= (1.0F - death); // wings slow down while dying
        }

        VFXHelper.Firing.VesperinePose pose = new VFXHelper.Firing.VesperinePose(
                fly, lean, headPitch, mandible, curl, sting, reach, entity.furious() ? 1.0F : 0.0F, death, hit,
                DeathKnightRenderer.NecroLight.of(entity, pt, light));
        long seed = entity.getId();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.vesperine(layers, null, origin, Vec3.ZERO, heading, age, SIZE, pose, alpha, seed);

        if (trail >= 0) {
            // The stinger tip comes from the same pose, so the trail stays attached to the curled
            // tail.
            Vec3 stingTip = VFXHelper.Firing.vesperineStinger(Vec3.ZERO, heading, age, SIZE, pose);
            VFXHelper.Firing.vesperineTrail(layers, null, origin, Vec3.ZERO, heading, stingTip, age, SIZE, trail, trailK, seed);
        }

        layers.emit(buffer, poseStack.last().pose());
        // super.render adds the base renderer's drawing, such as the name tag when one is shown.
        super.render(entity, yaw, pt, poseStack, buffer, light);
    }

    /**
     * Smoothstep with clamping, so times before the start give 0 and times after the end give 1.
     */
    private static float ease(float t) {
        float c = Mth.clamp(t, 0.0F, 1.0F);
        return c * c * (3.0F - 2.0F * c);
    }
}
