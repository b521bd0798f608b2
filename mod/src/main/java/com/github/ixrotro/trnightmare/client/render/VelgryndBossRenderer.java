/*
 * Draws the Velgrynd boss either as an ordinary player-model humanoid or, when the entity reports
 * dragon form, as a dragon built from effects. In dragon form, render turns the boss's world-space
 * spine into entity-relative points. It derives eased pose values (jaw, cannon, eruption, speed,
 * hit flash, death fade, light) from the action number and that action's age, then passes them to
 * the VFXHelper.Firing routines. Those routines collect geometry in one Layers object, which is
 * emitted once at the end. Action 1 plays a 24-tick human wind-up followed by an eruption and a
 * 30-tick explosion, and action 2 adds a mouth beam clipped against blocks.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVelgryndEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Renders Sentient Velgrynd. In human form he is drawn with the player model; in dragon form the
 * whole body is drawn with the {@link VFXHelper.Firing#velgryndDragon} routine along his spine,
 * together with the breakout, cannon and explosion effects.
 */
public class VelgryndBossRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {

    /** Used when the entity is not a sentient boss */
    private static final ResourceLocation FALLBACK =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public VelgryndBossRenderer(EntityRendererProvider.Context context) {
        // The false flag selects the wide-armed player model, which matches the wide fallback
        // skin; 0.5 is the base shadow radius used in human form.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
        // The boss supplies its own skin
        if (entity instanceof AbstractTrNightmareSentientBossEntity boss) {
            return boss.sentientBossTexture();
        }
        return FALLBACK;
    }

    @Override
    public boolean shouldRender(PlayerLikeEntity entity, Frustum frustum, double x, double y, double z) {
        // The dragon's body spans far more than its hitbox
        if (entity instanceof TrSentientBossVelgryndEntity boss && boss.dragon()) {
            // The 52-block inflation keeps the dragon drawn when its hitbox is off screen but part
            // of its long body is still in view; the entity's own distance check still runs first.
            return entity.shouldRender(x, y, z) && frustum.isVisible(entity.getBoundingBox().inflate(52.0D));
        }
        return super.shouldRender(entity, frustum, x, y, z);
    }

    @Override
    protected float getShadowRadius(PlayerLikeEntity entity) {
        // In dragon form the shadow grows with entity scale, so a scale of 2 gives a radius of
        // 2.8.
        return entity instanceof TrSentientBossVelgryndEntity boss && boss.dragon()
                ? 1.4F * entity.getScale() : super.getShadowRadius(entity);
    }

    @Override
    public void render(PlayerLikeEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int light) {
        // Other entities, and Velgrynd in human form, take the plain humanoid path.
        if (!(entity instanceof TrSentientBossVelgryndEntity velgrynd) || !velgrynd.dragon()) {
            super.render(entity, yaw, partialTicks, poseStack, buffer, light);
            return;
        }
        int action = velgrynd.action();
        // at is the current action's age in ticks, including the partial tick, and every timeline
        // below is measured against it.
        float at = velgrynd.actionAge(partialTicks);
        float age = entity.tickCount + partialTicks;
        Vec3 here = entity.getPosition(partialTicks);
        Vec3 cameraOffset = entityRenderDispatcher.camera.getPosition().subtract(here);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Seeding from the entity id keeps random variation steady from frame to frame for the
        // same boss.
        long seed = entity.getId();

        // ── Breakout wind-up: the human body is still drawn, wrapped in growing flame bars ────────
        if (action == 1 && at < 24.0F) {
            super.render(entity, yaw, partialTicks, poseStack, buffer, light);
            // k eases from 0 to 1 over the 24-tick wind-up; at 12 ticks k is 0.5, which gives a
            // flare of 1.8 and a length of 3.7.
            float k = ease(at / 24.0F);
            float flare = 1.2F + k * 1.2F;
            float length = 2.4F + k * 2.6F;
            VFXHelper.Firing.flameBars(layers, null, cameraOffset, age,
                    flare, length, 12, k, 1.0F, 0.9F * k);
            // Returning here means no dragon is drawn during the wind-up.
            layers.emit(buffer, poseStack.last().pose());
            return;
        }
        // Eruption eases from 0 to 1 over the 46 ticks after the wind-up; at 47 it is 0.5. For
        // every other action the dragon counts as fully emerged.
        float eruption = action == 1 ? ease((at - 24.0F) / 46.0F) : 1.0F;

        // ── Spine: world points → entity-relative ────────────────────────────────────────────────
        Vec3[] worldSpine = velgrynd.spine(partialTicks);
        // The points are made relative to the interpolated position because the pose stack is
        // already translated to the entity.
        Vec3[] spine = new Vec3[worldSpine.length];
        for (int i = 0; i < worldSpine.length; i++) {
            spine[i] = worldSpine[i].subtract(here);
        }

        // rotLerp interpolates across the 360° wrap, so the head does not spin the long way round.
        float headYaw = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        Vec3 headDir = Vec3.directionFromRotation(velgrynd.aimPitch(), headYaw);
        // The displacement since the last tick is normalised by 0.6 and capped at 1, so moving 0.3
        // blocks in a tick gives a speed of 0.5.
        float speed = (float) Mth.clamp(
                new Vec3(entity.getX() - entity.xo, entity.getY() - entity.yo, entity.getZ() - entity.zo)
                        .length() / 0.6D, 0.0D, 1.0D);

        // ── Per-action pose drivers, each eased ──────────────────────────────────────────────────
        float jaw = 0.1F + 0.05F * Mth.sin(age * 0.05F); // idle: a near-shut jaw
        float cannon = 0.0F;
        switch (action) {
            case 2 -> {
                // Action 2 opens the jaw and cannon over 18 ticks and holds them until tick 58. It
                // then closes them over 10 ticks, with the cannon at half the jaw value.
                float up = 18.0F;
                float hold = up + 40.0F;
                if (at < up) {
                    jaw = ease(at / up);
                    cannon = jaw;
                } else if (at < hold) {
                    jaw = 1.0F;
                    cannon = 1.0F;
                } else {
                    jaw = 1.0F - ease((at - hold) / 10.0F);
                    cannon = 0.5F * jaw;
                }
            }
            case 3 -> {
                float wheel = 10.0F;
                float plunge = wheel + 24.0F;
                // Action 3 opens over 10 ticks, holds until tick 34, then closes over 8 ticks.
                jaw = at < wheel ? ease(at / wheel) : at < plunge ? 1.0F : 1.0F - ease((at - plunge) / 8.0F);
            }
            case 4 -> {
                float up = 16.0F;
                // Opens over 16 ticks into a flutter between 0.3 and 0.6.
                jaw = ease(at / up) * (0.45F + 0.15F * Mth.sin(age * 0.6F));
            }
            case 1 -> // the jaw closes as the dragon finishes emerging
                    jaw = 0.8F * (1.0F - eruption);
            default -> { }
        }

        // hit is the remaining share of the hurt animation: 1 right after a hit, fading to 0.
        float hit = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? Mth.clamp((entity.hurtTime - partialTicks) / entity.hurtDuration, 0.0F, 1.0F) : 0.0F;
        // The body fades out over 20 death ticks; at deathTime 10 alpha is 0.5.
        float alpha = entity.deathTime > 0 ? 1.0F - Mth.clamp((entity.deathTime + partialTicks) / 20.0F, 0.0F, 1.0F) : 1.0F;
        double scale = entity.getScale();

        VFXHelper.Firing.VelgryndPose pose = new VFXHelper.Firing.VelgryndPose(jaw, cannon, eruption, speed,
                (float) velgrynd.travel(partialTicks), velgrynd.bank(partialTicks), velgrynd.coilWeight(partialTicks),
                hit, brightness(entity, partialTicks, light));
        VFXHelper.Firing.velgryndDragon(layers, null, cameraOffset, spine, headDir, age, scale, pose, alpha, seed);

        // The cannon beam from the mouth, cut short where it meets a block
        if (action == 2 && at >= 18.0F) {
            Vec3 mouth = VFXHelper.Firing.velgryndMouth(spine[0], headDir, scale);
            Vec3 firePoint = here.add(mouth);
            double range = 44.0D;
            // The beam is traced 44 blocks from the mouth along the head direction against block
            // colliders only, ignoring fluids.
            BlockHitResult wall = entity.level().clip(new ClipContext(firePoint, firePoint.add(headDir.scale(range)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            // With no hit, the beam runs its full range.
            Vec3 impact = wall.getType() == HitResult.Type.MISS ? firePoint.add(headDir.scale(range))
                    : wall.getLocation();
            // Beam time starts at tick 18 and lasts 40 ticks, which matches the 18–58 hold window.
            // Its width scales with the entity.
            VFXHelper.Firing.flameCannon(layers, null, cameraOffset, mouth, impact.subtract(here),
                    at - 18.0F, 40.0F, (float) (1.3D * scale), seed);
        }

        // The breakout explosion once the wind-up is over
        if (action == 1) {
            float burst = at - 24.0F;
            // The explosion starts when the wind-up ends and plays for 30 ticks, centred at half
            // the body height.
            if (burst < 30.0F) {
                VFXHelper.Firing.flameExplosion(layers, null, cameraOffset,
                        new Vec3(0.0D, entity.getBbHeight() * 0.5D, 0.0D), burst, 30.0F, (float) (7.0D * scale), true, seed);
            }
        }
        // All queued geometry goes out in a single pass with the current pose matrix.
        layers.emit(buffer, poseStack.last().pose());
        // No super.render: the human body is not drawn while in dragon form
    }

    /**
     * How brightly the dragon should be drawn, from the block and sky light at his location, with a
     * floor so he never renders fully dark.
     */
    private static float brightness(PlayerLikeEntity entity, float partialTicks, int packedLight) {
        // Outside a client level there is no light data to read, so full brightness is used.
        if (!(entity.level() instanceof ClientLevel level)) {
            return 1.0F;
        }
        DimensionType type = level.dimensionType();
        float torch = LightTexture.getBrightness(type, LightTexture.block(packedLight));
        // Sky light is scaled by the level's sky-darken factor for this partial tick.
        float sky = LightTexture.getBrightness(type, LightTexture.sky(packedLight)) * level.getSkyDarken(partialTicks);
        // The stronger of the two sources is remapped onto 0.35–1, so total darkness still gives
        // 0.35.
        return 0.35F + 0.65F * Mth.clamp(Math.max(torch, sky), 0.0F, 1.0F);
    }

    /**
     * Smoothstep easing: ease(0.25) is 0.15625 and ease(0.5) is 0.5. Inputs are clamped first, so
     * negative times give 0 and overshoots give 1.
     */
    private static float ease(float t) {
        float c = Mth.clamp(t, 0.0F, 1.0F);
        return c * c * (3.0F - 2.0F * c);
    }
}
