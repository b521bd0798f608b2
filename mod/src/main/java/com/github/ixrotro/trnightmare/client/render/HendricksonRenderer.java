/*
 * Draws the Hendrickson demon entirely from procedural effect layers, with no model. Each frame,
 * render reads the entity's action number and that action's age and turns them into pose weights
 * (lean, crouch, head tilt, claws, wing spread and others) through per-action easing curves. It
 * packs those weights with hurt and light values into a HendricksonPose and passes it to
 * VFXHelper.Firing, which builds the body into a fresh Layers buffer. For actions 4, 5 and 6 it
 * then adds a beam, hellblaze or charge effect that starts at the computed hand position, and
 * emits all layers at once. shouldRender widens the culling box to cover those effects.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.HendricksonConfig;
import com.github.ixrotro.trnightmare.entity.demon.HendricksonEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/**
 * Hendrickson renderer. Everything visible is drawn through the shared
 * {@link VFXHelper.Firing} layers, posed from his current action and its age.
 */
public class HendricksonRenderer extends EntityRenderer<HendricksonEntity> {

    public HendricksonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.9f;
    }

    @Override
    public boolean shouldRender(HendricksonEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The entity's own distance check runs first, so the wider frustum test below only matters
        // within render distance.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        // The beam action reaches much further than his body
        double reach = entity.action() == 4
                ? HendricksonConfig.get().beamRange
                : entity.action() == 5 ? Math.max(12.0D, HendricksonConfig.get().hellblazeRange)
                : 12.0D;
        // Inflate by 12 blocks normally, by the configured beam range during action 4, or by the
        // configured hellblaze range if longer during action 5, so effects reaching past his box
        // are not culled while the box itself is off screen.
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(HendricksonEntity entity) {
        // Drawing below goes through the effect layers and never reads this texture location.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(HendricksonEntity entity, float entityYaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        HendricksonConfig cfg = HendricksonConfig.get();
        // Ages include the partial tick, so every curve below moves smoothly between ticks.
        float age = entity.tickCount + partial;
        Vec3 entPos = entity.getPosition(partial);
        // This is the camera relative to the entity. The effect helpers work in entity-local
        // space, with the entity itself at Vec3.ZERO.
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(entPos);

        float bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        float h = entity.getBbHeight();
        int action = entity.action();
        float actionAge = entity.actionAge(partial);

        // Aim pitch in radians, clamped.
        float aim = Mth.clamp(entity.aimPitch() * Mth.DEG_TO_RAD, -0.7f, 0.7f);

        // Gait from the entity walk cycle.
        float speed = Mth.clamp(entity.walkAnimation.speed(partial) * 1.6f, 0.0f, 1.0f);
        // Scaling the walk position sets the stride frequency used by the head bob and wing sway.
        float phase = entity.walkAnimation.position(partial) * 0.45f;

        // In the idle defaults, lean grows with speed up to 0.06 at full speed. The head bobs at
        // twice the stride frequency, plus a slow sway that continues even when standing.
        float lean = 0.06f * speed, head = -0.04f * Mth.sin(phase * 2.0f) * speed
                + 0.025f * Mth.sin(age * 0.041f);
        // Pose weights start neutral. clawR and clawL start at -1, outside the 0 to 1 range that
        // action 1 writes, which marks an arm that is not striking. Wings rest near 0.15, with
        // sway that grows with speed, while on the ground, and sit at 0.9 when airborne.
        float clawR = -1, clawL = -1, raise = 0, spread = 0, point = 0, lift = 0, crouch = 0,
                turn = 0, wingS = entity.onGround()
                        ? 0.15f + 0.06f * Mth.sin(age * 0.05f) + 0.14f * Math.abs(Mth.sin(phase)) * speed
                        : 0.9f;
        // Flex only pulses in action 0, oscillating between 0.25 and 0.70. Every other action
        // starts from 0 and sets its own value.
        float flex = action == 0
                ? 0.25f + 0.45f * (0.5f + 0.5f * Mth.sin(age * 0.06f)) : 0.0f;

        switch (action) {
            case 1: {
                // Claw strike with one arm: wind up, strike, recover.
                float k = Mth.clamp(actionAge / 18.0f, 0f, 1f);
                float side = entity.leftArm() ? -1f : 1f;
                if (entity.leftArm()) {
                    clawL = k;
                } else {
                    clawR = k;
                }
                // k runs from 0 to 1 over 18 ticks. Charge fills over k 0 to 0.45, thrust over
                // 0.45 to 0.62 and recover over 0.62 to 1, each smoothstepped. For example, at
                // actionAge 9, k is 0.5, charge is 1 and thrust is ease(0.294), about 0.21.
                float charge = ease(k / 0.45f), thrust = ease((k - 0.45f) / 0.17f),
                        recover = ease((k - 0.62f) / 0.38f);
                // Active scales the strike pose back down to zero as recovery completes.
                float active = 1f - recover;
                lean = Mth.lerp(thrust, -0.10f * charge, 0.28f) * active;
                crouch = (0.10f * charge + 0.25f * thrust) * active;
                head = (0.16f * thrust - 0.10f * charge * (1 - thrust)) * active;
                wingS = Math.max(wingS, 0.25f * charge * (1 - thrust) + 0.5f * thrust * active);
                // Side mirrors the body twist, so a left-arm strike turns the body the opposite
                // way from a right-arm strike.
                turn = side * (0.35f * charge - 0.75f * thrust + 0.4f * recover);
                flex = 0.9f * thrust * active;
                break;
            }
            case 2: {
                // Raise, cast at tick 22, then lower.
                float heave = actionAge < 22f
                        ? ease(actionAge / 22f) : 1f - ease((actionAge - 22f - 6f) / 12f);
                // The cast kick decays from 1 at tick 22. By tick 32 it is exp(-3), about 0.05.
                float fired = actionAge >= 22f
                        ? (float) Math.exp(-(actionAge - 22f) * 0.30f) : 0f;
                raise = heave;
                head = -0.30f * heave - 0.08f * fired;
                lean = -(0.12f * heave) - 0.08f * fired;
                crouch = 0.15f * fired; wingS = Math.max(wingS, Math.min(1f, heave + 0.25f * fired));
                break;
            }
            case 3: {
                // Deep crouch for 40 ticks, then spring open and fade back.
                if (actionAge < 40f) {
                    float deep = ease(actionAge / 40f);
                    float settle = 0.020f * Mth.sin(actionAge * 2.7f) * deep;
                    crouch = deep; lean = 0.15f * deep + settle;
                    head = 0.15f * deep + settle; wingS = Math.max(0f, wingS - 0.15f * deep);
                } else {
                    // After the crouch, open fades over 12 ticks and rise over 5. Spread peaks
                    // quickly: at 3 ticks away it is 1 - ease(0.25), about 0.84.
                    float away = actionAge - 40f;
                    float open = 1f - ease(away / 12f);
                    float rise = 1f - ease(away / 5f);
                    spread = open * ease(away / 3f); lean = -0.28f * open;
                    head = -0.35f * open; wingS = Math.max(wingS, spread); crouch = rise;
                }
                break;
            }
            case 4: {
                // Point for the beam, hold, recoil as it fires.
                float fired = actionAge >= 20f
                        ? (float) Math.exp(-(actionAge - 20f) * 0.25f) : 0f;
                float held = actionAge < 20f ? ease(actionAge / 8.0f)
                        : 1.0f - ease((actionAge - 20f - 8f) / 6f);
                point = held; head = aim * held;
                lean = 0.08f * held * (1f - fired) - 0.16f * fired;
                crouch = 0.12f * held + 0.12f * fired;
                wingS = Math.max(wingS, 0.35f * held + 0.30f * fired);
                break;
            }
            case 5: {
                // Lift to poised, pour the beam, settle.
                float poised = ease(actionAge / 8.0f), settle = 1.0f - ease((actionAge - 34f - 2f) / 6f);
                float pouring = (actionAge >= 10f && actionAge <= 34f) ? 1f : 0f;
                point = poised * settle; head = aim * point; crouch = 0.15f * point;
                wingS = Math.max(wingS, 0.4f * point);
                lean = 0.06f * point - 0.04f * pouring + 0.015f * Mth.sin(actionAge * 2.3f + 1.0f) * pouring;
                head += 0.015f * Mth.sin(actionAge * 2.3f) * pouring;
                break;
            }
            case 6: {
                // Charge for 36 ticks, then point and release with recoil.
                if (actionAge < 36f) {
                    float chant = ease(actionAge / 12.0f);
                    lift = ease(actionAge / 10.0f);
                    flex = 0.8f * chant; crouch = 0.20f * chant;
                    lean = -0.08f * chant + 0.012f * Mth.sin(actionAge * 2.9f) * chant;
                    head = -0.12f * chant; wingS = Math.max(wingS, 0.6f * chant);
                    break;
                }
                // After the 36-tick charge, k eases in over 12 ticks to tick 48. The release kick
                // starts at tick 48, and pointing drops away from tick 56 to 66.
                float k = ease((actionAge - 36f) / 12f);
                float fired = actionAge >= 48f ? (float) Math.exp(-(actionAge - 48f) * 0.2f) : 0f;
                lift = 1f - k;
                point = k * (1f - ease((actionAge - 48f - 8f) / 10f));
                head = aim * point;
                lean = 0.12f * k * (1f - fired) - 0.24f * fired;
                crouch = 0.2f * (1f - k) + 0.25f * k + 0.1f * fired;
                wingS = Math.max(wingS, 0.6f + 0.4f * fired);
                break;
            }
            case 7: {
                // This is a half-sine over 26 ticks: 0 at the start, peaking at tick 13, and 0
                // again from tick 26 on because of the clamp.
                float k = Mth.sin(Mth.clamp(actionAge / 26f, 0f, 1f) * Mth.PI);
                wingS = 1f;
                lean = -0.25f * k; crouch = 0.2f * k;
                break;
            }
            case 8: {
                // This is a half-sine over 50 ticks, peaking at tick 25.
                float recover = Mth.sin(Mth.clamp(actionAge / 50.0f, 0.0f, 1.0f) * Mth.PI);
                spread = recover; head = -0.35f * recover; lean = -0.12f * recover;
                wingS = 1f;
                break;
            }
            default:
                break;
        }

        // Turn is in radians and is converted to degrees for the yaw, so a turn of 0.35 adds about
        // 20 degrees. The resulting vector is horizontal because the pitch is 0.
        Vec3 bodyDir = Vec3.directionFromRotation(0.0f, bodyYaw + turn * Mth.RAD_TO_DEG);

        // The hurt fraction counts down toward 0 through the hurt duration. The hurtDuration guard
        // avoids a division by zero.
        float hurt = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? (entity.hurtTime - partial) / entity.hurtDuration : 0f;

        // Death: fade out while leaning back.
        float dissolve = 1f;
        if (entity.deathTime > 0) {
            // Over the first 20 death ticks, dissolve falls from 1 to 0, lean tips back by up to
            // 0.4 more, and flex moves from 1 to 0.4.
            float d = Mth.clamp((entity.deathTime + partial) / 20.0f, 0f, 1f);
            dissolve = 1.0f - d;
            lean -= 0.4f * d; flex = 1.0f - 0.6f * d;
        }

        VFXHelper.Firing.HendricksonPose posed = new VFXHelper.Firing.HendricksonPose(speed, phase, lean, head,
                clawR, clawL, raise, spread, point, lift, crouch, wingS, flex,
                Mth.clamp(hurt, 0.0f, 1.0f), brightness(entity, partial, packedLight));

        // The entity id is the seed, so the same entity gets the same seed on every frame.
        long seed = entity.getId();
        // A fresh Layers object is created each frame. The calls below fill it, and it is emitted
        // once at the end.
        VFXHelper.Layers layers = new VFXHelper.Layers();

        VFXHelper.Firing.hendrickson(layers, null, cam, Vec3.ZERO, bodyDir, age, h, posed,
                dissolve, seed);
        // The hand position is computed from the same pose as the body, so the effects below start
        // at the drawn hand.
        Vec3 hand = VFXHelper.Firing.hendricksonHand(Vec3.ZERO, bodyDir, age, h, posed);

        switch (action) {
            case 4 -> {
                // Beam from the hand to the server-reported end point.
                if (actionAge >= 20f) VFXHelper.Firing.greyDemonBeam(layers, null,
                        cam, hand, entity.beamEnd().subtract(entPos),
                        actionAge - 20f, 12.0f, 0.4f, seed);
            }
            case 5 -> {
                // The direction uses aim pitch and the plain body yaw, not the strike turn. The
                // effect's time is shifted so that it starts at tick 8.
                Vec3 dir = Vec3.directionFromRotation(entity.aimPitch(), bodyYaw);
                VFXHelper.Firing.hendricksonHellblaze(layers, null, cam, hand, dir,
                        actionAge - 8.0f, 30.0f,
                        (float) cfg.hellblazeRange, seed);
            }
            case 6 -> {
                // The charge effect is drawn until tick 48, when the release pose has fully eased
                // in.
                if (actionAge < 48f) {
                    VFXHelper.Firing.hendricksonDeadEndCharge(layers, null, cam, hand, actionAge,
                            36.0f, 1.0f, seed);
                }
            }
            default -> {}
        }

        // The layers are emitted with the current pose matrix after all effects are added.
        // super.render then handles vanilla extras such as the name tag.
        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partial, pose, buffers, packedLight);
    }

    private static float brightness(HendricksonEntity entity, float partial, int packedLight) {
        // Follow the actual block/sky light, with a floor that keeps him visible.
        if (!(entity.level() instanceof ClientLevel level)) return 1f;
        DimensionType type = level.dimensionType();
        float block = LightTexture.getBrightness(type, LightTexture.block(packedLight));
        float sky = LightTexture.getBrightness(type, LightTexture.sky(packedLight)) * level.getSkyDarken(partial);
        // Sky light is scaled by the level's sky darken factor, and the brighter of block and sky
        // light is used. Total darkness gives 0.42 and full light gives 1.0.
        return 0.42f + 0.58f * Mth.clamp(Math.max(block, sky), 0f, 1f);
    }

    private static float ease(float x) {
        // This is a clamped smoothstep, 3c² − 2c³. For example, ease(0.25) is 0.156, ease(0.5) is
        // 0.5, and any input at or beyond 1 gives 1.
        float c = Mth.clamp(x, 0f, 1f);
        return c * c * (3 - 2 * c);
    }
}
