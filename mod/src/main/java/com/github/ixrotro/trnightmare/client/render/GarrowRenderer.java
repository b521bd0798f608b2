/*
 * Draws the Garrow quadruped from VFX geometry each frame. Walk speed and phase come from the
 * entity's walk animation. The current action code and its age then override jaw, head, crouch,
 * leap, charge, howl and constrict weights. The result is packed into a GarrowPose together with
 * three per-entity traits, a phase flag, death, hurt and light. VFXHelper.Firing.garrow fills a
 * Layers batch from that pose, and the batch is emitted with the current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.hell.GarrowEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class GarrowRenderer extends EntityRenderer<GarrowEntity> {
    /**
     * Base figure height in blocks, multiplied by the entity's scale at render time.
     */
    public static final float HEIGHT = 3.45F;

    public GarrowRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.4F;
    }

    @Override
    public boolean shouldRender(GarrowEntity e, Frustum f, double x, double y, double z) {
        // Culling uses the hitbox grown by 3 blocks on each side.
        return e.shouldRender(x, y, z) && f.isVisible(e.getBoundingBox().inflate(3.0D));
    }

    @Override
    public ResourceLocation getTextureLocation(GarrowEntity e) {
        // VFX-only quadruped; no baked skin is required for armature code.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GarrowEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buffer, int light) {
        float age = e.tickCount + pt;
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(e.getPosition(pt));
        Vec3 forward = Vec3.directionFromRotation(0.0F, Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot));
        int action = e.action();
        float ap = e.actionAge(pt);
        float walk = Mth.clamp(e.walkAnimation.speed(pt) * 1.5F, 0.0F, 1.0F);
        float phase = e.walkAnimation.position(pt) * 0.5F;
        // The idle jaw oscillates between 0.04 and 0.12. Any action that sets jaw replaces this
        // value.
        float jaw = 0.08F + 0.04F * Mth.sin(age * 0.10F), crouch = 0.0F, leap = 0.0F;
        float charge = 0, howl = 0, constrict = 0, headUp = 0;
        switch (action) {
            case 1 -> {
                // d is the distance in ticks to the nearer of the two bite peaks at ticks 9 and
                // 18. For example, ap = 12 gives d = 3 and jaw = 0.5; far from both peaks, jaw
                // bottoms out at 0.1.
                float d = Math.min(Math.abs(ap - 9.0F), Math.abs(ap - 18.0F));
                jaw = Mth.clamp(1.0F - d / 6.0F, 0.1F, 1.0F);
                // Head lift follows the jaw, reaching at most 0.25.
                headUp = 0.25F * jaw;
            }
            case 2 -> constrict = HellMothEmpressRenderer.env(ap, 10.0F, 20.0F);
            case 3 -> {
                // crouch before take-off, then airborne until touching ground
                crouch = ap < 12.0F ? Mth.clamp(ap / 12.0F, 0.0F, 1.0F) : 0.0F;
                // Leap turns on only after the 12-tick crouch, and stays on only while the entity
                // is off the ground, so landing ends it even if the action is still running.
                leap = ap >= 12.0F && !e.onGround() ? 1.0F : 0.0F;
                jaw = leap > 0 ? 0.8F : jaw;
            }
            case 4 -> {
                charge = HellMothEmpressRenderer.env(ap, 16.0F, 38.0F);
                // During the first 16 ticks the charge envelope only deepens the crouch, up to
                // 0.4. After that, walk is forced to full and phase is driven by age, so the legs
                // keep cycling whatever the walk animation says.
                if (ap < 16) crouch = 0.4F * charge; else { walk = 1.0F; phase = age * 0.9F; }
                jaw = 0.4F;
            }
            // Actions 5 and 7 share the same howl envelope.
            case 5, 7 -> { howl = HellMothEmpressRenderer.env(ap, 22.0F, 50.0F); }
            // The jaw opens wide for the first 20 ticks, then drops to 0.2.
            case 6 -> { jaw = ap < 20 ? 0.9F : 0.2F; headUp = 0.35F; }
            case 8 -> { headUp = 0.4F; jaw = 0.3F; }
            default -> {}
        }
        float death = e.deathTime > 0 ? Mth.clamp((e.deathTime + pt) / 20.0F, 0.0F, 1.0F) : 0.0F;
        VFXHelper.Firing.GarrowPose pose2 = new VFXHelper.Firing.GarrowPose(
                walk, phase, 0.0F, headUp, jaw, crouch, leap, charge, howl, constrict,
                e.trait(0), e.trait(1), e.trait(2), e.phase() >= 2 ? 1.0F : 0.0F,
                death, DeathKnightRenderer.hurt(e, pt), DeathKnightRenderer.NecroLight.of(e, pt, light));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Height is scaled by the entity scale, and opacity falls to zero as death reaches 1.
        VFXHelper.Firing.garrow(layers, null, cam, Vec3.ZERO, forward, age, HEIGHT * e.getScale(), pose2,
                1.0F - death, e.getId());
        layers.emit(buffer, pose.last().pose());
        super.render(e, yaw, pt, pose, buffer, light);
    }
}
