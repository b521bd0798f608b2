package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;

/**
 * The flying pose for creative-style flight: a smoothed 0..1 blend eases in when a player
 * takes flight, the whole body is tilted forward and banked into turns, and the limbs blend
 * toward a swept-back pose.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class FlightPoses {
    // Body pitch in radians: hovering, slow flight, sprinting; and the bank limit.
    private static final float SPRINT_PITCH = 1.35f;
    private static final float IDLE_PITCH = 0.1f;
    private static final float SLOW_PITCH = 0.4f;
    private static final float MAX_ROLL = 0.5f;

    /**
     * Five seconds; entries whose last update is older than this get pruned.
     */
    private static final long FORGET_NANOS = 5_000_000_000L;
    private static final Int2ObjectOpenHashMap<Flight> STATES = new Int2ObjectOpenHashMap<>();
    /**
     * Ids whose pose was pushed in onRenderPre; only these are popped in onRenderPost.
     */
    private static final Set<Integer> TILTED = new HashSet<>();

    private static final class Flight {
        float fly;      // 0..1 — eased in so takeoff doesn't snap
        float fast;     // sprint-speed blend
        float slow;     // horizontal-speed blend
        float roll;     // eased bank angle in radians
        long last;
    }

    private FlightPoses() {
    }

    private static boolean airborne(Player player) {
        // Flying in abilities is not enough: ground contact, elytra, riding, swimming or sleeping
        // all turn the pose off.
        if (!player.getAbilities().flying || player.onGround()
                || player.isFallFlying()
                || player.isPassenger() || player.isSwimming() || player.isSleeping()) {
            return false;
        }
        // A kicking plate owns the body; the flight pose would fight it.
        DarrenheartEntity plate = DarrenheartEntity.clientPlate(player.getId());
        return plate == null || !plate.kicking();
    }

    // Eases the per-player blends by real elapsed time.
    private static Flight update(Player player, float pt) {
        Flight s = STATES.computeIfAbsent(player.getId(), k -> new Flight());
        long now = System.nanoTime();
        // The first update assumes 0.05 s. Later gaps are clamped to 0.2 s, so after a pause the
        // blends take at most one capped step.
        float dt = s.last == 0 ? 0.05f : Mth.clamp((now - s.last) / 1_000_000_000f, 0f, 0.2f);
        s.last = now;

        boolean air = airborne(player);
        // Speed is horizontal blocks moved since the last tick.
        double dx = player.getX() - player.xo;
        double dz = player.getZ() - player.zo;
        float speed = (float) Math.sqrt(dx * dx + dz * dz);
        // Full when sprinting above 0.35 blocks per tick; otherwise a smoothstep between 0.7 and
        // 1.
        float fastT = air ? Math.max(player.isSprinting() && speed > 0.35f ? 1f : 0f,
                VFXHelper.MathHelper.smoothstep(0.7f, 1f, speed)) : 0f;
        // Reaches 1 at 0.5 blocks per tick; 0.25 gives 0.5.
        float slowT = air ? Mth.clamp(speed / 0.5f, 0f, 1f) : 0f;
        float turn = Mth.wrapDegrees(player.yBodyRot - player.yBodyRotO);
        // A 10-degree body turn asks for 0.4 rad of bank (the limit is ±0.5), scaled by the fast
        // blend, so slow flight barely banks.
        float rollT = Mth.clamp(turn * 0.04f, -MAX_ROLL, MAX_ROLL) * s.fast;

        // Exponential easing keeps the speed the same at any frame rate: at 0.05 s and rate 7,
        // each step closes about 30% of the gap.
        float ease = 1f - (float) Math.exp(-dt * 7f);
        s.fly += ((air ? 1f : 0f) - s.fly) * ease;
        s.fast += (fastT - s.fast) * (1f - (float) Math.exp(-dt * 4f));
        s.slow += (slowT - s.slow) * ease;
        s.roll += (rollT - s.roll) * (1f - (float) Math.exp(-dt * 5f));

        // Forget players that haven't been rendered for a while.
        if (STATES.size() > 64) {
            STATES.int2ObjectEntrySet().removeIf(en -> now - en.getValue().last > FORGET_NANOS);
        }
        return s;
    }

    // Hovering carries 0.1 rad, rising with speed by up to another 0.4; sprinting steepens to 1.35.
    private static float pitch(Flight s) {
        // With fly 1 and fast 0, full slow speed gives 0.5 rad; with fast 1 it gives 1.35.
        return s.fly * Mth.lerp(s.fast, IDLE_PITCH + SLOW_PITCH * s.slow, SPRINT_PITCH);
    }

    // Tilts the whole body about its middle, so every part and layer rides along.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        float pt = event.getPartialTick();
        // The update runs on every render, even on the ground, so the blends ease back to 0 after
        // landing.
        Flight s = update(player, pt);
        // On an early return nothing is pushed and nothing is recorded in TILTED, so Post pops
        // nothing.
        if (s.fly < 0.01f || pt >= 1f) {
            return;
        }
        float bodyRot = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot) * (float) (Math.PI / 180.0);
        Vec3 facing = new Vec3(-Mth.sin(bodyRot), 0.0, Mth.cos(bodyRot)); // body-forward, horizontal
        Vec3 side = new Vec3(facing.z, 0.0, -facing.x); // its horizontal perpendicular
        float ageInTicks = player.tickCount + pt;

        float halfHeight = player.getBbHeight() * 0.5f;
        // A low-amplitude up-down bob while hovering; it fades out at sprint speed.
        float bob = Mth.sin(ageInTicks * 0.1f) * 0.05f * s.fly * (1f - s.fast);
        PoseStack pose = event.getPoseStack();
        // Bank about the facing axis, then pitch about the side axis.
        Quaternionf rot = new Quaternionf().rotationAxis(s.roll * s.fly, (float) facing.x, 0f, (float) facing.z)
                .mul(new Quaternionf().rotationAxis(pitch(s), (float) side.x, 0f, (float) side.z));
        // Lift to mid-height, rotate, then drop back, so the turn pivots about the body's middle;
        // the bob is applied only on the way up and lifts the whole body.
        pose.pushPose();
        pose.translate(0f, halfHeight + bob, 0f);
        pose.mulPose(rot);
        pose.translate(0f, -halfHeight, 0f);
        TILTED.add(player.getId());
    }

    // Pop only what onRenderPre pushed.
    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        if (TILTED.remove(event.getEntity().getId())) {
            event.getPoseStack().popPose();
        }
    }

    /**
     * Reads the state onRenderPre left for this frame and never updates it; with no state, or a
     * blend under 0.01, the model is left as it was.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (!(entity instanceof Player player)) {
            return;
        }
        Flight s = STATES.get(player.getId());
        if (s == null || s.fly < 0.01f) {
            return;
        }
        float a = s.fly;
        float fast = s.fast;
        float t = ageInTicks;
        boolean rightMain = player.getMainArm() == HumanoidArm.RIGHT;
        ModelPart leader = rightMain ? model.rightArm : model.leftArm;
        ModelPart follower = rightMain ? model.leftArm : model.rightArm;
        // Mirrors the arms' z rolls for left-handed players.
        float side = rightMain ? 1f : -1f;
        float swing = Mth.sin(t * 0.07f);
        float flap = Mth.sin(t * 0.08f);
        float wing = Mth.sin(t * 0.55f);

        // Legs: slow drift while hovering, trailing further back with speed.
        blend(model.rightLeg, a, fast, -0.25f + 0.08f * flap + 0.35f * s.slow, 0.06f + 0.04f * wing, 0f, 0f, 0.05f, 0.04f);
        blend(model.leftLeg,  a, fast, 0.12f + 0.08f * Mth.sin(t * 0.08f + 1.6f) + 0.35f * s.slow, 0.18f - 0.04f * wing, 0f, 0f, -0.05f, -0.04f);

        // Arms: at sprint speed the main arm reaches forward overhead, the other stays back.
        blend(leader,   a, fast, -0.1f  + 0.06f * swing - 0.20f * s.slow, -2.9f, 0f, 0f,  side * (0.18f + 0.04f * swing), side * 0.08f);
        blend(follower, a, fast, -0.05f + 0.06f * Mth.sin(t * 0.07f + 2.1f) + 0.15f * s.slow, 0.25f, 0f, 0f, -side * (0.18f + 0.04f * swing), -side * 0.12f);

        // Counter the body tilt on the head so the player still looks ahead.
        if (TILTED.contains(player.getId())) {
            // Cancels 90% of the body pitch, clamped to -2.4..1.4 rad.
            model.head.xRot = Mth.clamp(model.head.xRot - pitch(s) * 0.9f, -2.4f, 1.4f);
            // Copied so the hat layer follows the corrected head.
            model.hat.copyFrom(model.head);
        }
    }

    /**
     * With a = 0 the current rotation is kept and with a = 1 it is replaced; the target itself
     * moves from the idle value to the fast value as fast goes from 0 to 1.
     */
    private static void blend(ModelPart part, float a, float fast, float idleX, float fastX, float idleY, float fastY, float idleZ, float fastZ) {
        part.xRot = Mth.lerp(a, part.xRot, Mth.lerp(fast, idleX, fastX));
        part.yRot = Mth.lerp(a, part.yRot, Mth.lerp(fast, idleY, fastY));
        part.zRot = Mth.lerp(a, part.zRot, Mth.lerp(fast, idleZ, fastZ));
    }
}
