/*
 * Draws a Grayroad spawn as either an egg or a walking spiderling, chosen by the entity's egg flag
 * on each frame. Both forms share the same fades. Death lowers alpha over 20 ticks; melting
 * multiplies it down further and sinks the body. The hatch, melt and death bursts are anchored at
 * half the entity's height. All pieces go into one VFXHelper.Layers that is emitted once against
 * the entity pose.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.GrayroadSpawnEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/**
 * Client renderer for the Grayroad spawn — the egg while it incubates, or,
 * once hatched, the walking spiderling.
 */
public class GrayroadSpawnRenderer extends EntityRenderer<GrayroadSpawnEntity> {

    public GrayroadSpawnRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.45f;
    }

    @Override
    public ResourceLocation getTextureLocation(GrayroadSpawnEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GrayroadSpawnEntity entity, float yaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        float time = entity.tickCount + partialTicks;
        Vec3 centre = entity.getPosition(partialTicks);
        Vec3 toCamera = this.entityRenderDispatcher.camera.getPosition().subtract(centre);
        float height = entity.getBbHeight();
        float influence = brightness(entity, partialTicks, packedLight);
        // The hurt flash fades over the hurt duration, and a zero duration gives no flash.
        float hurt = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? Mth.clamp((entity.hurtTime - partialTicks) / entity.hurtDuration, 0f, 1f) : 0f;
        long seed = entity.getId();

        float alpha = 1f;
        float deathProgress = 0f;
        if (entity.deathTime > 0) {
            deathProgress = Mth.clamp((entity.deathTime + partialTicks) / 20f, 0f, 1f);
            // Death subtracts from alpha, and any melt then scales the result. For example, death
            // progress 0.25 with melt age 10 gives 0.75 × 0.5 = 0.375.
            alpha -= deathProgress;
        }
        // Melting fades the body out and sinks it.
        float melt = entity.meltAge(partialTicks);
        Vec3 meltOffset = Vec3.ZERO;
        // A negative melt age means the spawn is not melting.
        if (melt >= 0f) {
            float t = Mth.clamp(melt / 20f, 0f, 1f);
            alpha *= 1f - t;
            // The body sinks by up to 0.6 over the 20 melt ticks.
            meltOffset = new Vec3(0, -0.6 * t, 0);
        }
        Vec3 burst = new Vec3(0, height * 0.5, 0);
        VFXHelper.Layers out = new VFXHelper.Layers();

        if (entity.egg()) {
            // The renderer is shared, so the shadow radius is set per frame: none for an egg, 0.45
            // for a hatched spawn.
            this.shadowRadius = 0f;
            // The anchor is converted to the same centre-relative frame as the other positions.
            VFXHelper.Firing.grayroadEgg(out, null, toCamera, meltOffset, entity.anchor().subtract(centre), time, height,
                    entity.incubation(partialTicks), influence, alpha, seed);
        } else {
            this.shadowRadius = 0.45f;
            float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
            float amble = Mth.clamp(entity.walkAnimation.speed(partialTicks) * 1.6f, 0f, 1f);
            float limbSwing = entity.walkAnimation.position(partialTicks) * 0.6f;
            float lift = entity.onGround() ? 0f : 1f;
            // The idle twitch raises a positive sine to the 12th power, giving brief spikes of at
            // most 0.6 about every 31 ticks. The seed shifts each spawn's phase. An attack swing
            // scaled by 1.5 overrides the twitch when larger, and the result is clamped to 1.
            float snap = Math.max(entity.getAttackAnim(partialTicks) * 1.5f,
                    (float) Math.pow(Math.max(0d, Math.sin(time * 0.2 + seed)), 12) * 0.6f);
            VFXHelper.Firing.GrayroadSpawnPose form = new VFXHelper.Firing.GrayroadSpawnPose(
                    amble, limbSwing, lift, Mth.clamp(snap, 0f, 1f), hurt, influence);
            VFXHelper.Firing.grayroadSpawn(out, null, toCamera, meltOffset, Vec3.directionFromRotation(0, bodyYaw),
                    time, height, form, alpha, seed);
            // The hatch burst is drawn on every frame for a hatched spawn and is fed its hatch
            // age.
            VFXHelper.Firing.grayroadBurst(out, null, toCamera, burst,
                    entity.hatchAge(partialTicks), 14f, 0.9f, seed);
        }

        if (melt >= 0f) {
            VFXHelper.Firing.grayroadBurst(out, null, toCamera, burst, melt,
                    20f, 0.8f, seed);
        }
        if (deathProgress > 0f) {
            VFXHelper.Firing.grayroadBurst(out, null, toCamera, burst,
                    entity.deathTime + partialTicks, 20f, 1f, seed);
        }

        out.emit(buffer, pose.last().pose());
        super.render(entity, yaw, partialTicks, pose, buffer, packedLight);
    }

    /** Light influence from block or darkened sky light, never below 0.42. */
    private static float brightness(GrayroadSpawnEntity entity, float partialTicks, int packedLight) {
        // This formula matches the Grayroad renderer's: full light gives 1.0 and darkness gives
        // 0.42, with sky light scaled by the sky-darken factor.
        if (entity.level() instanceof ClientLevel level) {
            DimensionType dim = level.dimensionType();
            float block = LightTexture.getBrightness(dim, LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(dim, LightTexture.sky(packedLight)) * level.getSkyDarken(partialTicks);
            return 0.42f + 0.58f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
        return 1f;
    }
}
