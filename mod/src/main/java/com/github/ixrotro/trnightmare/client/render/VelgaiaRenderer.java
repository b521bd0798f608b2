package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.velgaia.VelgaiaEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders {@link VelgaiaEntity} procedurally through {@link VFXHelper.Firing#velgaia}: movement, flight, sitting and
 * idle motions (blink, head tilt, hop) are synthesized here into a {@link VFXHelper.Firing.VelgaiaPose}.
 */
public class VelgaiaRenderer extends EntityRenderer<VelgaiaEntity> {

    public VelgaiaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.35f;
    }

    @Override
    public ResourceLocation getTextureLocation(VelgaiaEntity entity) {
        // Not sampled: the body is drawn procedurally.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /** Tamed, visible Velgaia always show their name. */
    @Override
    protected boolean shouldShowName(VelgaiaEntity entity) {
        return !entity.isInvisible() && (entity.isTame() || super.shouldShowName(entity));
    }

    @Override
    public void render(VelgaiaEntity entity, float entityYaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float animTick = entity.tickCount + partial;
        long seed = entity.getId();
        Vec3 fromCam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partial));
        float bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        Vec3 facing = Vec3.directionFromRotation(0f, bodyYaw);

        // Head yaw relative to the body, wrapped to ±180°, clamped to ±50° and negated into
        // radians. For example, head 100° and body 20° give 80°, clamped to 50°, so ≈ -0.87 rad.
        float headYaw = -Mth.clamp(Mth.wrapDegrees(Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot)
                - bodyYaw), -50f, 50f) * Mth.DEG_TO_RAD;
        float headPitch = Mth.clamp(entity.getViewXRot(partial) * Mth.DEG_TO_RAD, -0.6f, 0.6f);

        float fly = entity.flyAmount(partial);
        float sit = entity.sitAmount(partial);
        // Walking fades out as flight takes over. Idle motions play only when not walking, flying
        // or sitting.
        float walk = Mth.clamp(entity.walkAnimation.speed(partial) * 1.8f, 0f, 1f) * (1f - fly);
        float gaitPhase = entity.walkAnimation.position(partial) * 0.9f;
        float idle = (1f - walk) * (1f - fly) * (1f - sit);

        // Eye blink: a short dip every 74 ticks, offset per entity by its id so a group doesn't blink in unison.
        float blinkCycle = (animTick + (seed * 13) % 97) % 74f;
        // Half a sine over the first 4 ticks of each 74-tick cycle, fully closed at tick 2.
        float blink = blinkCycle < 4f ? Mth.sin(blinkCycle / 4f * Mth.PI) : 0f;

        float tiltWave = Mth.sin(animTick * 0.021f + seed);
        // Tilts only where |sin| exceeds 0.55 and is full by 0.9, keeping the wave's sign for
        // direction; none in flight. The wave repeats about every 299 ticks.
        float tilt = Math.signum(tiltWave) * smooth(Math.abs(tiltWave), 0.55f, 0.9f) * (1f - fly);

        float hopCycle = (animTick + (seed * 37) % 211) % 150f;
        // A 10-tick hop once every 150 ticks, offset per entity and scaled by idle, so it never
        // plays while walking, flying or sitting.
        float hop = hopCycle < 10f ? Mth.sin((hopCycle) / 10f * Mth.PI) * idle : 0f;
        // Tail rises with walking and further in flight.
        float tailAngle = 0.35f + 0.4f * walk + 0.25f * fly;

        // Hit flash from the vanilla hurt timers; fade out over the 20-tick death animation.
        float hitFlash = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? Mth.clamp((entity.hurtTime - partial) / entity.hurtDuration, 0f, 1f) : 0f;
        float dissolve = entity.deathTime > 0 ? Mth.clamp((entity.deathTime + partial) / 20f, 0f, 1f) : 0f;
        // Unlike the vault renderers, fades to fully transparent at the end of the death
        // animation.
        float alpha = 1f - dissolve;

        VFXHelper.Firing.VelgaiaPose pose2 = new VFXHelper.Firing.VelgaiaPose(walk, gaitPhase, animTick * 0.12f,
                fly, entity.flapPhase(partial), blink, sit, tilt, hop, headYaw, headPitch, tailAngle,
                hitFlash, worldLight(entity.level(), light, partial));

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Drawn height follows the entity's current bounding-box height.
        VFXHelper.Firing.velgaia(layers, null, fromCam, Vec3.ZERO, facing, animTick, entity.getBbHeight(),
                pose2, alpha, seed);
        layers.emit(buffer, pose.last().pose());

        super.render(entity, entityYaw, partial, pose, buffer, light); // vanilla name tag
    }

    /** Brightness in [0.22, 1] from packed block and sky light, the sky part dimmed by the level's sky darkening;
     *  1 outside a client level. */
    public static float worldLight(net.minecraft.world.level.Level level, int packed, float partial) {
        // Only a client level supplies the dimension brightness curve and sky darkening; any other
        // level, or null, gives full brightness.
        if (level instanceof net.minecraft.client.multiplayer.ClientLevel cl) {
            var dt = cl.dimensionType();
            float block = net.minecraft.client.renderer.LightTexture.getBrightness(dt, net.minecraft.client.renderer.LightTexture.block(packed));
            float sky = net.minecraft.client.renderer.LightTexture.getBrightness(dt, net.minecraft.client.renderer.LightTexture.sky(packed))
                    * cl.getSkyDarken(partial);
            // Brightest of block and sky light, mapped onto [0.22, 1]: a value of 0 gives 0.22 and
            // 1 gives 1.
            return 0.22f + 0.78f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
        return 1f;
    }

    /**
     * Smoothstep between the edges; edge0 and edge1 must differ. For example, x = 0.725 with edges
     * 0.55 and 0.9 gives t = 0.5, which returns 0.5.
     */
    private static float smooth(float x, float edge0, float edge1) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
