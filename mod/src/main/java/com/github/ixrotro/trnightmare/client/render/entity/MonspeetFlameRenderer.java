/*
 * Draws the flame projectile as generated effect geometry instead of a textured model. Each frame,
 * render picks one effect from the entity's state, adds the trail, and sends everything in one
 * layer batch under the current pose matrix. Landed is checked before kind, so a landed bird shows
 * the blast too. All positions are relative to the interpolated entity position, which lines them
 * up with the pose origin. The camera offset is passed along so the effects can face the viewer.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.MonspeetFlameEntity;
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
 * Renders a {@link MonspeetFlameEntity} as procedural VFX: a forward bolt, a bird, or
 * the blast once the shot has landed, plus the flame trail from the entity's trail points.
 */
public class MonspeetFlameRenderer extends EntityRenderer<MonspeetFlameEntity>
{
    private static final float BOLT_SIZE = 0.55F;
    private static final float BIRD_SIZE = 1.6F;

    public MonspeetFlameRenderer(EntityRendererProvider.Context context)
    {
        super(context);
    }

    @Override
    public boolean shouldRender(MonspeetFlameEntity entity, Frustum frustum, double x, double y, double z)
    {
        // The box is grown by 16 blocks on every side, so the effects still draw when the small
        // hitbox itself is just off screen.
        return frustum.isVisible(entity.getBoundingBox().inflate(16.0));
    }

    @Override
    public ResourceLocation getTextureLocation(MonspeetFlameEntity entity)
    {
        return TextureAtlas.LOCATION_BLOCKS; // required, unused
    }

    @Override
    public void render(MonspeetFlameEntity entity, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light)
    {
        Vec3 pos = entity.getPosition(partial);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        Vec3 center = new Vec3(0, entity.getBbHeight() * 0.5, 0); // render-local origin
        float t = entity.tickCount + partial;
        float age = entity.age(partial);
        // The entity id serves as a seed that stays the same from frame to frame for this entity.
        long seed = entity.getId();
        boolean bird = entity.kind() == 1;
        float size = bird ? BIRD_SIZE : BOLT_SIZE;
        VFXHelper.Layers layers = new VFXHelper.Layers();
        float trailAlpha = 1.0F;

        if (entity.landed())
        {
            // Shot spent — the impact blast where it stopped, trail fading out.
            float since = entity.sinceBlast(partial);
            VFXHelper.Firing.monspeetBlast(layers, null, cam, center, since, 16.0F, entity.radius(), seed);
            // The trail fades over 8 ticks after the blast: since = 4 gives alpha 0.5, and at 8 or
            // more it reaches 0, so the trail check below skips it.
            trailAlpha = 1.0F - Mth.clamp(since / 8.0F, 0.0F, 1.0F);
        }
        else if (bird)
        {
            // Swell, then speed up along the view vector.
            float grow = Mth.clamp(age / 6.0F, 0.0F, 1.0F);
            // The speed-up starts only once the swell has finished: age 6 gives 0, age 10 gives
            // 0.5, and age 14 or more gives 1.
            float speed = Mth.clamp((age - 6.0F) / 8.0F, 0.0F, 1.0F);
            VFXHelper.Firing.monspeetBird(layers, null, cam, center, entity.getViewVector(partial),
                    t, size, grow, speed, 1.0F, seed);
        }
        else
        {
            VFXHelper.Firing.monspeetBolt(layers, null, cam, center,
                    entity.getViewVector(partial), t, size, 1.0F, seed);
        }

        Vec3[] trail = entity.trail();
        // A trail needs at least two world points to draw.
        if (trail.length > 1 && trailAlpha > 0.01F)
        {
            // Trail points are in world space; convert to the render-local frame, starting at the center.
            Vec3[] rel = new Vec3[trail.length + 1];
            rel[0] = center;
            // Subtracting the interpolated position moves each world point into the same local
            // frame as center.
            for (int i = 0; i < trail.length; i++) rel[i + 1] = trail[i].subtract(pos);
            // The trail width is half the size for a bird (0.8) and 0.8 of the size for a bolt
            // (0.44).
            VFXHelper.Firing.monspeetTrail(layers, null, cam, rel, size * (bird ? 0.5F : 0.8F), trailAlpha);
        }

        // Every branch only adds to the layers, so one emit here draws the chosen effect and the
        // trail together.
        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, partial, pose, buffers, light);
    }
}
