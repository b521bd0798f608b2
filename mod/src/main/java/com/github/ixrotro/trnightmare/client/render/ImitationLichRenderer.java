/*
 * Draws the lich without a model. Each frame turns the current action and its age into a LichPose,
 * and VFXHelper builds the body into a fresh Layers batch around Vec3.ZERO. The spell effect for
 * that action is added, and the batch is emitted with the pose matrix. Action 1 sends a skull from
 * the staff tip to the entity's mark, action 2 draws a curse at the mark reaching nearby hostile
 * targets, and action 3 draws effects at two raise points. Spell drawing runs between setting and
 * clearing the shared gehenna tint.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.NecroUndeadConfig;
import com.github.ixrotro.trnightmare.entity.necro.ImitationLichEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ImitationLichRenderer extends EntityRenderer<ImitationLichEntity> {

    public ImitationLichRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5F;
    }

    @Override
    public boolean shouldRender(ImitationLichEntity e, Frustum f, double x, double y, double z) {
        // While acting() is true the box grows by 24 blocks instead of 3, so spell effects drawn
        // far from the body, such as at the mark, are not culled with it.
        return e.shouldRender(x, y, z) && f.isVisible(e.getBoundingBox().inflate(e.acting() ? 24.0D : 3.0D));
    }

    @Override public ResourceLocation getTextureLocation(ImitationLichEntity e) { return TextureAtlas.LOCATION_BLOCKS; }

    @Override
    public void render(ImitationLichEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float t = entity.tickCount + partialTick;
        Vec3 pos = entity.getPosition(partialTick);
        // The camera is made relative to the interpolated position so all geometry is built around
        // Vec3.ZERO; the mark, raise points and victims below must be shifted by the same
        // position.
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(pos);
        Vec3 forward = Vec3.directionFromRotation(0.0F, Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot));

        int action = entity.action();
        float age = entity.actionAge(partialTick);
        float cast = 0.0F, point = 0.0F;
        float jaw = 0.10F + 0.06F * Mth.sin(t * 0.07F);
        switch (action) {
            case 1:
                // Smoothstep up over ticks 0 to 6 and down over ticks 24 to 30; at age 3 this is
                // 0.5 times 1, so 0.5.
                point = ease(age / 6.0F) * (1.0F - ease((age - 30.0F + 6.0F) / 6.0F));
                break;
            case 2:
            case 3: {
                float life = action == 2 ? 36.0F : 44.0F;
                // Half a sine wave over the cast's life, peaking at 1 halfway, e.g. age 18 of the
                // 36-tick action 2; the jaw opens at least that far.
                cast = Mth.sin(Mth.clamp(age / life, 0.0F, 1.0F) * Mth.PI);
                jaw = Math.max(jaw, cast);
                break;
            }
        }

        float alpha = entity.deathTime > 0 ? 1.0F - Mth.clamp((entity.deathTime + partialTick) / 20.0F, 0.0F, 1.0F) : 1.0F;
        Vec3 drift = new Vec3(entity.getX() - entity.xo, 0.0D, entity.getZ() - entity.zo);
        float hurt = DeathKnightRenderer.hurt(entity, partialTick);
        // Horizontal movement along the facing tips the lean forward: 0.1 blocks per tick gives
        // 0.25, clamped to 0.22; hurt pulls it back and pointing pushes it forward.
        float lean = Mth.clamp((float) drift.dot(forward) * 2.5F, -0.12F, 0.22F) - 0.10F * hurt + 0.08F * point;

        VFXHelper.Firing.LichPose p = new VFXHelper.Firing.LichPose(
                0.0F, cast, point, -1.0F, 0.0F, jaw, -0.20F * cast, lean, 0.0F,
                entity.deathTime > 0 ? 1.0F - alpha : 0.0F, hurt, DeathKnightRenderer.NecroLight.of(entity, partialTick, light));
        float height = entity.getBbHeight();

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Seeding with the entity id keeps randomized details stable from frame to frame.
        long seed = entity.getId();
        VFXHelper.Firing.elderLich(layers, null, cam, Vec3.ZERO, forward, t, height, p,
                DeathKnightRenderer.tint(entity), alpha, seed);

        Vec3 mark = entity.mark().subtract(pos);
        Vec3 tip = VFXHelper.Firing.elderLichStaffTip(Vec3.ZERO, forward, t, height, p);
        VFXHelper.Firing.gehennaTint(entity.tint(1));
        // The finally block clears the tint even if spell drawing throws, so this entity's tint
        // does not stay on later gehenna effects.
        try {
            spells(entity, layers, cam, pos, forward, t, height, p, action, age, partialTick, mark, tip, seed);
        } finally {
            VFXHelper.Firing.gehennaTint(-1);
        }

        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    private static void spells(ImitationLichEntity entity, VFXHelper.Layers layers, Vec3 cam, Vec3 pos, Vec3 forward,
                               float t, float height, VFXHelper.Firing.LichPose p, int action, float age, float partial,
                               Vec3 mark, Vec3 tip, long seed) {
        switch (action) {
            case 1: {
                // The skull flies during ticks 12 to 20; at age 16 it is halfway from staff tip to
                // mark, and from tick 20 the blast is drawn with the time since impact.
                float flight = age - 12.0F;
                if (flight >= 0.0F && flight < 8.0F) {
                    float q = flight / 8.0F;
                    Vec3 at = tip.lerp(mark, q);
                    VFXHelper.Firing.gehennaSkull(layers, null, cam, at, mark.subtract(tip), t, 0.4, 1.0F, 1.0F, 1.0F);
                } else if (flight >= 8.0F) {
                    VFXHelper.Firing.gehennaBlast(layers, null, cam, mark, flight - 8.0F,
                            (float) NecroUndeadConfig.get().lichBoltRadius, seed);
                }
                break;
            }
            case 2: {
                List<Vec3> victims = new ArrayList<>();
                // From tick 18 only, up to 8 living entities that hostileTo accepts within 5
                // blocks of the mark are collected, taken at mid-height and made relative to the
                // lich.
                if (age >= 18.0F) {
                    Vec3 world = entity.mark();
                    for (Entity e : entity.level().getEntities(entity,
                            new AABB(world, world).inflate(5.0D), entity::hostileTo)) {
                        if (e instanceof LivingEntity living && victims.size() < 8) {
                            victims.add(living.getPosition(partial).add(0.0D, living.getBbHeight() * 0.5D, 0.0D).subtract(pos));
                        }
                    }
                }
                Vec3 heart = VFXHelper.Firing.elderLichHeart(Vec3.ZERO, forward, t, height, p);
                VFXHelper.Firing.gehennaCurse(layers, null, cam, mark, heart, victims.toArray(new Vec3[0]), age,
                        18.0F, 5.0F, seed);
                break;
            }
            case 3:
                for (int i = 0; i < 2; i++) {
                    // Each raise point gets its own seed so the two effects differ.
                    VFXHelper.Firing.gehennaRaise(layers, null, cam, entity.raisePoint(i).subtract(pos), age,
                            26.0F, seed + i);
                }
                break;
        }
    }

    /**
     * Smoothstep clamped to 0..1, so ease(0.5) is 0.5 and inputs outside the range hold at 0 or 1.
     */
    private static float ease(float x) {
        float k = Mth.clamp(x, 0.0F, 1.0F);
        return k * k * (3.0F - 2.0F * k);
    }
}
