/*
 * Builds a KnightPose from the entity's interpolated state each frame: walk, swing progress,
 * guard, bash, lean, death progress, hurt flash and light. It then has VFXHelper queue the whole
 * figure into a Layers set, which is emitted with the current pose matrix. The figure is placed at
 * the entity-local origin, and the camera is shifted by the interpolated position to match. The
 * static tint, hurt and NecroLight helpers are package-level and are also called by the Death
 * Reaper renderer.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.necro.DeathKnightEntity;
import com.github.ixrotro.trnightmare.entity.necro.NecroUndeadEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Death Knight entirely from {@link VFXHelper.Firing} effects, posed from its walk, swing, guard, bash,
 * hurt and death state.
 */
public class DeathKnightRenderer extends EntityRenderer<DeathKnightEntity> {

    public DeathKnightRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        shadowRadius = 0.6f;
    }

    @Override
    public ResourceLocation getTextureLocation(DeathKnightEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DeathKnightEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Age in ticks including the partial tick, so animation advances smoothly between game
        // ticks.
        float t = entity.tickCount + partial;

        Vec3 cam = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partial));

        // rotLerp interpolates along the shortest arc, so a yaw crossing from 359 to 1 degrees
        // turns by 2 degrees instead of spinning back.
        float bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);

        // Swing progress 0..1 during action 1, -1 otherwise.
        float actionT = entity.action() == 1
                ? Mth.clamp(entity.actionAge(partial) / 22f, 0f, 1f) : -1f;

        // 1 while alive, then falls linearly to 0 over 20 death ticks; for example, deathTime 10
        // and partial 0 give 0.5. The pose receives 1 - fade as death progress.
        float fade = entity.deathTime > 0
                ? 1f - Mth.clamp((entity.deathTime + partial) / 20f, 0f, 1f) : 1f;

        float bash = entity.bash(partial);
        // With the swing at its midpoint (actionT 0.5, sin = 1), full bash and full hurt, the lean
        // is 0.15 + 0.14 - 0.1 = 0.19.
        float hurt = hurt(entity, partial);
        // Lean into the swing and the bash, back when hurt.
        float lean = (actionT >= 0 ? 0.15f * Mth.sin(actionT * Mth.PI) : 0f) + 0.14f * bash - 0.1f * hurt;

        // Walk speed times 1.6, capped at 1, so a speed of 0.625 or more already gives a full
        // stride.
        VFXHelper.Firing.KnightPose p = new VFXHelper.Firing.KnightPose(
                Mth.clamp(entity.walkAnimation.speed(partial) * 1.6f, 0f, 1f),
                entity.walkAnimation.position(partial) * 0.6f,
                actionT,
                entity.guard(partial),
                bash, lean,
                entity.deathTime > 0 ? 1f - fade : 0f,
                hurt, NecroLight.of(entity, partial, light));

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Facing is horizontal (pitch 0) from the body yaw. The bounding-box height sizes the
        // figure, and the entity id seeds per-entity variation that stays stable across frames.
        VFXHelper.Firing.deathKnight(layers, null, cam, Vec3.ZERO, Vec3.directionFromRotation(0f, bodyYaw),
                t, entity.getBbHeight(), p, tint(entity), fade, entity.getId());
        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, partial, pose, buffers, light);
    }

    /** The entity's three tint colours. */
    static VFXHelper.Firing.NecroTint tint(NecroUndeadEntity entity) {
        return new VFXHelper.Firing.NecroTint(entity.tint(0), entity.tint(1), entity.tint(2));
    }

    /** Hurt flash as 0..1, highest right after the hit. */
    static float hurt(LivingEntity entity, float partial) {
        // hurtTime counts down, so the value starts near 1 just after a hit and reaches 0; for
        // example, hurtTime 8 of duration 10 at partial 0 gives 0.8. The duration check avoids
        // dividing by zero.
        return entity.hurtTime > 0 && entity.hurtDuration > 0
                ? Mth.clamp((entity.hurtTime - partial) / entity.hurtDuration, 0f, 1f) : 0f;
    }

    /**
     * The packed light converted to a brightness for the effect-drawn mobs.
     */
    static final class NecroLight {
        private NecroLight() {}

        /**
         * Brightness from block and sky light, never below 0.45; fullbright outside a client level.
         */
        static float of(LivingEntity entity, float partial, int packed) {
            if (!(entity.level() instanceof ClientLevel level)) {
                return 1f;
            }
            DimensionType d = level.dimensionType();
            float block = LightTexture.getBrightness(d, LightTexture.block(packed));
            // Sky light is scaled by the level's sky darkening. The brighter of block and sky is
            // then mapped from 0..1 to 0.45..1, so a value of 0.5 gives 0.725.
            float sky = LightTexture.getBrightness(d, LightTexture.sky(packed)) * level.getSkyDarken(partial);
            return 0.45f + 0.55f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
    }
}
