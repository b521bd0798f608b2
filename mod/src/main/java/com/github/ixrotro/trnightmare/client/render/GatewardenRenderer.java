/*
 * Draws the Gatewarden from VFX geometry in two passes. The body goes through
 * VFXHelper.Firing.gatewarden, then an attack-specific weapon effect goes through gatewardenSwing.
 * render interpolates the camera offset and facing, and maps the current Action enum and its age
 * to torso, head, jaw, crouch and per-attack progress values, eased with the local smoothstep.
 * Death then adjusts opacity and torso lean. Both passes share one Layers batch and a seed from
 * the entity id, and the batch is emitted once at the end.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.labyrinth.GatewardenEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class GatewardenRenderer extends EntityRenderer<GatewardenEntity> {

    public GatewardenRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.1F;
    }

    @Override
    public boolean shouldRender(GatewardenEntity e, Frustum f, double x, double y, double z) {
        return e.shouldRender(x, y, z) && f.isVisible(e.getBoundingBox().inflate(6.0D));
    }

    @Override
    public ResourceLocation getTextureLocation(GatewardenEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GatewardenEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buffer, int light) {
        float age = e.tickCount + pt;
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(e.getPosition(pt));
        float bodyYaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        Vec3 forward = Vec3.directionFromRotation(0.0F, bodyYaw);
        // Unlike the other renderers, height comes from the hitbox rather than a constant.
        float height = e.getBbHeight();
        GatewardenEntity.Action action = e.action();
        float ap = e.actionAge(pt);
        float walk = Mth.clamp(e.walkAnimation.speed(pt) * 1.6F, 0.0F, 1.0F);
        float phase = e.walkAnimation.position(pt) * 0.5F;
        float torso = 0.0F, headPitch = 0.0F, jaw = 0.08F + 0.04F * Mth.sin(age * 0.06F);
        // The progress values swing, fissure, sweep and leap use -1 as "inactive" because 0 is a
        // valid start of motion; rush and roar are weights that default to 0.
        float swing = -1, fissure = -1, rush = 0, sweep = -1, leap = -1, roar = 0, crouch = 0;
        Vec3 swordForward = forward; // body facing, turned during the sweep spin
        switch (action) {
            case CLEAVE -> {
                swing = Mth.clamp(ap / 26.0F, 0.0F, 1.0F);
                // The torso leans back to -0.12 over the first 45% of the swing. At 45% it snaps
                // to 0.22, and from 50% it eases back to 0. For example, ap = 13 gives swing = 0.5
                // and torso = 0.22.
                torso = swing < 0.45F ? -0.12F * ease(swing / 0.45F) : 0.22F * (1.0F - ease((swing - 0.5F) / 0.5F));
                jaw = 0.4F;
            }
            case RUSH_WINDUP -> {
                // Rush eases in over 16 ticks. Walk is kept at least 0.35 and phase is taken from
                // age so the legs move during the windup.
                rush = ease(ap / 16.0F);
                torso = 0.30F * rush; headPitch = 0.65F * rush; crouch = 0.3F * rush;
                walk = Math.max(walk, 0.35F); phase = age * 0.35F; jaw = 0.3F;
            }
            case RUSH -> {
                rush = 1.0F; torso = 0.36F; headPitch = 0.7F; walk = 1.0F; phase = age * 0.85F; jaw = 0.35F;
            }
            case DAZED -> {
                // The ease input is negative before tick 26, so env holds at 1 and then fades to 0
                // between ticks 26 and 34.
                float env = 1.0F - ease((ap - 26.0F) / 8.0F);
                torso = -0.12F * env; headPitch = (0.25F + 0.15F * Mth.sin(age * 0.3F)) * env;
                crouch = 0.25F * env; jaw = 0.45F * env;
            }
            case FISSURE -> {
                fissure = Mth.clamp(ap / 40.0F, 0.0F, 1.0F);
                float slam = 0.4F;
                // The torso dips up to -0.16 until 40% of the slam. It then jumps to 0.32 and
                // eases back to 0 between 70% and 100%.
                torso = fissure < slam ? -0.16F * ease(fissure / slam) : 0.32F * (1.0F - ease((fissure - 0.7F) / 0.3F));
                // Crouch appears at 42% at 0.5, holds until 60%, then eases out by the end.
                crouch = fissure > 0.42F ? 0.5F * (1.0F - ease((fissure - 0.6F) / 0.4F)) : 0.0F;
                jaw = 0.5F;
            }
            case THRUST -> {
                swing = Mth.clamp(ap / 22.0F, 0.0F, 1.0F);
                torso = swing < 0.4F ? -0.08F * ease(swing / 0.4F) : 0.18F * (1.0F - ease((swing - 0.55F) / 0.45F));
                jaw = 0.3F;
            }
            case SWEEP -> {
                sweep = Mth.clamp(ap / 32.0F, 0.0F, 1.0F);
                float spin = VFXHelper.Firing.gatewardenSpin(sweep);
                // side is forward turned a quarter turn in the horizontal plane. Blending cos and
                // sin of the spin angle turns the body's facing by that angle. The weapon effect
                // below still receives the unturned forward.
                Vec3 side = new Vec3(forward.z, 0.0D, -forward.x);
                swordForward = forward.scale(Mth.cos(spin)).add(side.scale(Mth.sin(spin)));
                // The crouch follows a half sine that completes at sweep ≈ 0.77 (1/1.3) and stays
                // 0 after that.
                torso = 0.08F; crouch = 0.25F * (float) Math.sin(Math.min(1.0F, sweep * 1.3F) * Math.PI); jaw = 0.35F;
            }
            case LEAP -> {
                leap = Mth.clamp(ap / 40.0F, 0.0F, 1.0F);
                float t = leap;
                torso = t > 0.45F ? 0.25F * (1.0F - ease((t - 0.7F) / 0.3F)) : -0.10F * ease(t / 0.25F);
                // Crouch builds to 0.7 during the first quarter. After 45% it returns only once
                // the entity is on the ground, easing out from 60%; while airborne it is 0.
                crouch = t < 0.25F ? 0.7F * ease(t / 0.25F) : (e.onGround() && t > 0.45F ? 0.5F * (1.0F - ease((t - 0.6F) / 0.4F)) : 0.0F);
                jaw = 0.4F;
            }
            case ROAR -> {
                // The envelope rises over 10 ticks, holds, then falls between ticks 24 and 34; for
                // example, ap = 29 gives 1 × 0.5 = 0.5.
                float env = ease(ap / 10.0F) * (1.0F - ease((ap - 24.0F) / 10.0F));
                roar = env; headPitch = -0.45F * env; torso = -0.15F * env; jaw = 0.1F + 0.85F * env;
            }
            default -> {}
        }
        float hurt = DeathKnightRenderer.hurt(e, pt);
        float alpha = 1.0F, death = 0.0F;
        if (e.deathTime > 0) {
            death = Mth.clamp((e.deathTime + pt) / 20.0F, 0.0F, 1.0F);
            alpha = 1.0F - death;
            // Besides fading opacity to 0 over 20 ticks, death shifts the torso by up to -0.3.
            torso -= 0.3F * death;
        }
        VFXHelper.Firing.GatewardenPose vp = new VFXHelper.Firing.GatewardenPose(
                walk, phase, torso, headPitch, jaw, swing, fissure, rush, sweep, leap, crouch,
                roar, e.enraged() ? 1.0F : 0.0F, death, hurt, DeathKnightRenderer.NecroLight.of(e, pt, light));
        // Seeding from the entity id keeps per-entity variation stable from frame to frame.
        long seed = e.getId();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.gatewarden(layers, null, cam, Vec3.ZERO, swordForward, age, height, e.horse(), vp, alpha, seed);
        // weapon VFX per attack
        switch (action) {
            case CLEAVE -> VFXHelper.Firing.gatewardenSwing(layers, null, cam, Vec3.ZERO, forward, age, height, 0, swing, 0, seed);
            case RUSH_WINDUP, RUSH -> VFXHelper.Firing.gatewardenSwing(layers, null, cam, Vec3.ZERO, forward, age, height, 3, rush, 0, seed);
            case THRUST -> VFXHelper.Firing.gatewardenSwing(layers, null, cam, Vec3.ZERO, forward, age, height, 1, swing, 5.0F, seed);
            case SWEEP -> VFXHelper.Firing.gatewardenSwing(layers, null, cam, Vec3.ZERO, forward, age, height, 2, sweep, 4.6F, seed);
            case ROAR -> VFXHelper.Firing.gatewardenSwing(layers, null, cam, Vec3.ZERO, forward, age, height, 4,
                    Mth.clamp(ap / 34.0F, 0.0F, 1.0F), 0.0F, seed);
            default -> {}
        }
        layers.emit(buffer, pose.last().pose());
        super.render(e, yaw, pt, pose, buffer, light);
    }

    /**
     * Smoothstep: the input is clamped to [0,1] and mapped to 3t² − 2t³, so values below 0 give 0,
     * values above 1 give 1, and ease(0.5) = 0.5.
     */
    private static float ease(float x) { float t = Mth.clamp(x, 0.0F, 1.0F); return t * t * (3.0F - 2.0F * t); }
}
