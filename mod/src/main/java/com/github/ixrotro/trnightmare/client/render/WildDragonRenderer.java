package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.DragonFlight;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonActions;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonMoves;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a wild dragon as a {@link VFXHelper} procedural dragon, styled per creature from the entity's
 * look and style fields. Smoothing state is kept on the entity's {@code anim} and advanced here with an
 * exponential blend on elapsed ticks, so it converges at the same rate regardless of framerate.
 */
public class WildDragonRenderer extends EntityRenderer<WildDragonEntity> {

    private static final float WALK_SPEED = 0.2f;

    public WildDragonRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.9f;
    }

    @Override
    public boolean shouldRender(WildDragonEntity entity, Frustum frustum, double x, double y, double z) {
        if (!entity.shouldRender(x, y, z)) return false;
        // The model spans a wide area (wings, tail), not just the entity's collision box, so inflate
        // the box with the dragon's scale before culling.
        double reach = 16.0 * entity.renderScale() + 2.0;
        // At scale 1 the box grows by 18 blocks on each side.
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(WildDragonEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS; // unused — the VFXHelper dragon carries its own materials
    }

    @Override
    public void render(WildDragonEntity entity, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        // Move 15 in phase 2 hides the dragon entirely.
        if (entity.moveId() == 15 && entity.movePhase() == 2) return;

        float t = entity.tickCount + pt;
        WildDragonEntity.AnimState st = entity.anim;
        // First draw or a time jump: restart the clock and mark the head yaw so it snaps instead of blending.
        if (Float.isNaN(st.lastT) || t < st.lastT || t - st.lastT > 40f) {
            st.lastT = t;
            st.headYaw = Float.NaN;
        }
        // dt is 0 on a first draw or after a reset. Gaps between 4 and 40 ticks are capped at 4,
        // so one frame never moves a blend by more than four ticks' worth.
        float dt = Mth.clamp(t - st.lastT, 0f, 4f);
        st.lastT = t;

        // At dt = 1, k is about 0.30 and slow is about 0.18. At dt = 4, k is about 0.75.
        float k = 1f - (float) Math.exp(-dt * 0.35f);  // fast — posture / wings / blends
        float slow = 1f - (float) Math.exp(-dt * 0.2f); // slow — bank / turn / climb

        double dx = entity.getX() - entity.xo, dy = entity.getY() - entity.yo, dz = entity.getZ() - entity.zo;
        float moving = (float) Math.sqrt(dx * dx + dz * dz);
        boolean swimming = entity.isInWater() && !entity.onGround() && entity.getFluidHeight(FluidTags.WATER) > 0.5;
        boolean flying = !swimming && entity.isFlying() && !entity.onGround();   // true aloft / gliding ONLY
        boolean airborne = flying || swimming;   // aloft OR underwater (everything below keys off this)

        // swimming advances the cycle by full 3D body speed, otherwise by horizontal speed
        st.travel += dt * (swimming ? Math.sqrt(dx * dx + dy * dy + dz * dz) : moving);
        // Stride is speed relative to WALK_SPEED. A horizontal move of 0.1 per tick gives a stride
        // of 0.5.
        float stride = flying ? 0f : Mth.clamp(moving / WALK_SPEED, 0f, 1f);
        if (swimming) stride = Math.max(0.35f, stride); // a slow swim still strokes
        st.stride += (stride - st.stride) * k;
        // A move of 0.3 per tick gives a target speed of 0.5. Full speed is reached at 0.6.
        float targetSpeed = airborne ? Mth.clamp(moving / 0.6f, 0f, 1f) : 0f;
        st.speed += (targetSpeed - st.speed) * k;
        st.glide += ((flying && dy < -0.3 ? 1f : 0f) - st.glide) * k; // descending
        // Created on first use. Any other object in the slot is replaced.
        if (!(st.flight instanceof DragonFlight.State)) st.flight = new DragonFlight.State();
        // Altitude is measured above the motion-blocking surface of the floored column, and is 0
        // whenever the dragon is on the ground.
        double altitude = entity.onGround() ? 0d
                : entity.getY() - entity.level().getHeight(Heightmap.Types.MOTION_BLOCKING,
                        Mth.floor(entity.getX()), Mth.floor(entity.getZ()));
        DragonFlight.Out fl = DragonFlight.update((DragonFlight.State) st.flight, dt, flying, moving,
                dy, moving > 0.75f, altitude, 0.5);
        st.open = fl.open();
        // Flapping keeps advancing while the wings are still open, even after flight ends. Glide
        // cuts the rate by up to 80%. For example, speed 1, rate 1 and no glide give 0.32 per
        // tick.
        if (flying || st.open > 0.05f) {
            st.flap += dt * (0.2f + 0.12f * st.speed) * fl.rate() * (1f - 0.8f * st.glide);
        }

        float bodyYaw = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
        float turnTick = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
        // Banking leans against the turn. A 10° turn in one tick gives -0.6, which is already the
        // cap.
        st.bank += ((flying ? Mth.clamp(-turnTick * 0.06f, -0.6f, 0.6f) : 0f) - st.bank) * slow;
        st.turn += (Mth.clamp(turnTick * 0.05f, -0.8f, 0.8f) - st.turn) * slow;   // ground yaw LEAN
        // a run on the ground: ground-borne AND genuinely moving (not a plain walk-speed creep)
        st.run += ((!airborne && moving > 0.25f ? 1f : 0f) - st.run) * k;
        st.swim += ((swimming ? 1f : 0f) - st.swim) * k;

        // Independent head: the gaze eases toward the head yaw and the clamped view pitch.
        float xRot = Mth.clamp(entity.getViewXRot(pt), -50f, 60f);
        float headYaw = Mth.rotLerp(pt, entity.yHeadRotO, entity.yHeadRot);
        if (Float.isNaN(st.headYaw)) { st.headYaw = headYaw; st.headPitch = xRot; }
        // Capped at 1 so the head never overshoots its target. At dt = 4, k * 1.6 is about 1.2,
        // which becomes 1.
        float kh = Math.min(1f, k * 1.6f);
        // wrapDegrees makes the head turn the short way across the ±180° seam.
        st.headYaw += Mth.wrapDegrees(headYaw - st.headYaw) * kh;
        st.headPitch += (xRot - st.headPitch) * kh;
        Vec3 headDir = Vec3.directionFromRotation(st.headPitch, st.headYaw);

        // Climb follows vertical speed. A dy of 0.2 gives 12°, and the limit is ±25°.
        st.climb += ((flying ? (float) Mth.clamp(dy * 60.0, -25.0, 25.0) : 0f) - st.climb) * slow;
        // pitch = view pitch and climb blend while airborne, plus the flight model's own pitch offset
        float targetPitch = airborne ? Mth.clamp(-xRot * 0.45f + st.climb, -45f, 45f) : 0f;
        // fl.pitch() is added after the ±45° clamp, so the final pitch can go past it.
        st.pitch += (targetPitch + fl.pitch() - st.pitch) * k;
        // vertical offset eases toward -1 aloft or -6 underwater, and snaps back to 0 on the ground
        double groundNow = entity.onGround() ? 0d : (swimming ? -6d : -1d);
        st.ground = entity.onGround() ? 0d : st.ground + (groundNow - st.ground) * k;

        // attack swing; the claw alternates every 7 ticks since the last swing
        float swing = entity.getAttackAnim(pt);
        float punch = swing > 0f ? Mth.sin(swing * (float) Math.PI) : 0f;
        // Integer division, so the claw flips every 7 ticks.
        boolean left = ((entity.tickCount - entity.swingTime) / 7) % 2 == 0;

        // The hurtDuration > 0 check keeps the division away from zero.
        float hurt = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? Mth.clamp((entity.hurtTime - pt) / entity.hurtDuration, 0f, 1f) : 0f;
        // The dragon fades out over 20 death ticks. At deathTime 10 it is half transparent.
        float alpha = entity.deathTime > 0 ? 1f - Mth.clamp((entity.deathTime + pt) / 20f, 0f, 1f) : 1f;

        // jaw: a slow idle motion, opened further by the attack swing
        float jaw = 0.06f + 0.04f * Mth.sin(t * 0.05f) + 0.5f * punch;

        // Rest pose: sit, lie and sleep ease in turn, each gated on the previous one.
        int rest = entity.rest();
        // At dt = 1, restK is about 0.086, so a rest pose takes many ticks to settle.
        float restK = 1f - (float) Math.exp(-dt * 0.09f);  // slower ease for rest poses
        // Each rest pose holds the previous one while it is still partly on: sit stays while lie
        // is above 0.15, and lie stays while sleep is above 0.15. Waking therefore unwinds sleep,
        // then lie, then sit. Each pose also reads its neighbours' values from the last frame.
        st.sit  += ((rest >= 1 || st.lie  > 0.15f ? 1f : 0f) - st.sit)  * restK;
        st.lie  += ((rest >= 2 && st.sit > 0.8f || st.sleep > 0.15f ? 1f : 0f) - st.lie) * restK;
        st.sleep += ((rest >= 3 && st.lie > 0.8f ? 1f : 0f) - st.sleep) * restK;

        // A held action: which one and how far through it; a negative progress means none.
        int action = entity.action();
        float action01 = action == 0 ? -1f
                : DragonActions.progress(action,
                        entity.level().getGameTime() - entity.actionStart() + pt);
        // A negative progress clears the action, so the motion sees no action.
        if (action01 < 0f) action = 0;

        // The current move, its phase and how long it has been running.
        int move = entity.moveId();
        int movePhase = entity.movePhase();
        // moveAge stays 0 when no move is running.
        float moveAge = move == 0 ? 0f : entity.level().getGameTime() - entity.moveStart() + pt;

        // Tail / spine chain, advanced from the entity's stored chain state.
        VFXHelper.Firing.DragonMotion motion = new VFXHelper.Firing.DragonMotion(fl.power(), fl.hover(),
                st.sit, st.lie, st.sleep, action, action01, move, movePhase, moveAge, entity.moveCharge(),
                entity.enraged()).withChain(st.tail, entity.getPosition(pt), dt);

        float crouch = fl.crouch();

        Vec3 pos = entity.getPosition(pt);
        // Geometry and the camera are both expressed relative to the entity position, matching the
        // pose that the dispatcher has already translated there.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.dragonForm(layers, null, cam, bodyYaw, st.pitch, st.bank, headDir, t,
                entity.renderScale(), (float) st.travel, st.speed, st.stride, st.flap, st.open, st.glide,
                jaw, left ? punch : 0f, left ? 0f : punch, crouch, st.run, st.swim, st.turn,
                1f, motion, hurt, brightness(entity, pt, light), st.ground, entity.look(),
                new VFXHelper.Firing.WdStyle(entity.body(), entity.horns(), entity.wings(),
                        entity.scales(), entity.variant(), entity.crest(), entity.extras(),
                        entity.markings(), entity.build(), -1, -1, -1, -1, -1,
                        entity.form(), entity.wingPattern(), entity.scalePattern(), -1,
                        entity.claws(), entity.underbelly(), entity.eyeRight(), -1, -1,
                        1f, entity.tail(), (float) entity.tailLength(), entity.sex(), 0), alpha,
                entity.getId());

        // breath beam from the mouth along the view direction, stopped by the first block hit
        if (entity.breathing()) {
            Vec3 mouth = entity.mouth();
            // Uses the same pitch clamp as the head, so the beam stays within the range the gaze
            // can reach.
            Vec3 dir = Vec3.directionFromRotation(Mth.clamp(entity.getViewXRot(pt), -50f, 60f), entity.getViewYRot(pt));
            Vec3 far = mouth.add(dir.scale(entity.breathRange()));
            Vec3 end = entity.level().clip(new ClipContext(mouth, far,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getLocation();
            int life = DragonMoves.duration(move, movePhase, entity.moveCharge());
            VFXHelper.Firing.wingedBreath(layers, null, cam, mouth.subtract(pos), end.subtract(pos), moveAge,
                    life, (float) (4.0 * entity.renderScale()), entity.look(), entity.getId());
        }

        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, pt, pose, buffers, light);
    }

    /** Brightness between 0.3 and 1.0 from block and sky light — never glows, never pitch-black. */
    private static float brightness(WildDragonEntity entity, float pt, int packed) {
        // Any level other than a client level gets full brightness.
        if (!(entity.level() instanceof ClientLevel level)) return 1f;
        DimensionType dim = level.dimensionType();
        float block = LightTexture.getBrightness(dim, LightTexture.block(packed));
        float sky = LightTexture.getBrightness(dim, LightTexture.sky(packed)) * level.getSkyDarken(pt);
        // Darkness gives 0.3 and full light gives 1.0.
        return 0.3f + 0.7f * Mth.clamp(Math.max(block, sky), 0f, 1f);
    }

}
