package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.CreationFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client side of the Creation passive: draws the FX the server sends through
 * {@link CreationFxPacket}.
 *
 * <p>The two streams - hammer charge and sand signs - persist and are
 * refreshed in place; their strength is eased between updates so it never
 * jumps. Rig-bound kinds follow the caster's interpolated pose each frame.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class CreationClient {

    private static final class Fx {
        final int entityId;
        final int kind;
        final Vec3 anchor;
        final float size;
        final float yaw;
        final long seed;
        final long born;
        int life;
        // Streams ease the shown strength from the previous target to the
        // new one over 5 ticks after each refresh.
        float power;
        float lastPower;
        /**
         * The age at the last refresh, 0 for the first send.
         */
        float refreshed;

        float shown(float age) {
            // lastPower 0.2, power 1, refreshed 10 and age 12.5 give t 0.5, so shown is 0.6.
            float t = Mth.clamp((age - refreshed) / 5F, 0F, 1F);
            return Mth.lerp(t, lastPower, power);
        }

        /** The caster's rig for the kinds that follow it. */
        @Nullable
        VFXHelper.Firing.TraceRig rig;

        /** Jet hammer tracking: position, direction, and the age it broke at (-1 while live). */
        @Nullable
        Vec3 pos;
        @Nullable
        Vec3 dir;
        float broken = -1;

        Fx(CreationFxPacket packet, int life, long born) {
            this.entityId = packet.entityId();
            this.kind = packet.kind();
            this.anchor = new Vec3(packet.x(), packet.y(), packet.z());
            this.size = packet.size();
            this.yaw = packet.yaw();
            this.seed = packet.seed();
            this.born = born;
            this.life = life;
            this.power = packet.power();
            this.lastPower = packet.power();
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();

    private CreationClient() {
    }

    /** Client-side ring time per kind. */
    private static int life(CreationFxPacket packet) {
        // Kinds 5 and 8 use the server's value only when above 1. Kind 8 adds 14 ticks for its
        // break fade, so life 0 gives 74.
        return switch (packet.kind()) {
            case 0 -> 10;
            case 1 -> 24;
            case 2 -> 28;
            case 4 -> 10;
            case 5 -> packet.life() > 1 ? packet.life() : 120;
            case 6 -> 22;
            case 7 -> 24;
            case 8 -> (packet.life() > 1 ? packet.life() : 60) + 14;
            case 9 -> 24;
            // The server sends the duration; the client adds its fade.
            case 10 -> Math.max(1, packet.life()) + 6;
            case 11 -> 56;
            case 12 -> 26;
            default -> Math.max(1, packet.life());
        };
    }

    /** The live effect of {@code kind} on this caster, if any. */
    @Nullable
    private static Fx live(int entityId, int kind, long now) {
        // An effect stamped later than now is not live. The first match wins.
        for (Fx fx : EFFECTS) {
            if (fx.entityId == entityId && fx.kind == kind
                    && now >= fx.born && now - fx.born <= fx.life) {
                return fx;
            }
        }
        return null;
    }

    /** Cuts a live stream short: it ends within 5 ticks. */
    private static void endStream(int entityId, int streamKind, long now) {
        Fx stream = live(entityId, streamKind, now);
        if (stream != null) {
            // Born 100, now 130, life 200 gives life 35, ending at tick 135.
            stream.life = (int) Math.min(stream.life, now - stream.born + 5L);
        }
    }

    public static void handle(CreationFxPacket packet) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        int id = packet.entityId();
        int kind = packet.kind();

        // A refresh inside a stream's life updates the live effect rather
        // than stacking a second one: the shown strength eases toward the
        // new value, and the life re-arms from this send.
        if (kind == 0 || kind == 4) {
            Fx stream = live(id, kind, now);
            if (stream != null) {
                float age = now - stream.born;
                stream.lastPower = stream.shown(age);
                stream.power = packet.power();
                stream.refreshed = age;
                // Born 100 and refreshed at 108 with kind 0 gives life 18, so it now ends at tick
                // 118.
                stream.life = (int) age + life(packet);
                return;
            }
        }
        // The release retires its stream.
        if (kind == 1) {
            // Ends the stream, then the release itself is still added below.
            endStream(id, 0, now);
        }
        if (kind == 5) {
            endStream(id, 4, now);
        }
        // One jet hammer at a time: a fresh one replaces any still live.
        if (kind == 8) {
            // The removal is by kind, so a live jet hammer of this caster goes even if it is still
            // fading.
            EFFECTS.removeIf(fx -> fx.entityId == id && fx.kind == kind);
        }
        EFFECTS.add(new Fx(packet, life(packet), now));
    }

    /** Kinds drawn on the caster's rig, refreshed each frame. */
    private static boolean follows(int kind) {
        return kind == 0
                || kind == 4
                || kind == 9;
    }

    /** The caster's rig for this frame. */
    private static VFXHelper.Firing.TraceRig rig(Minecraft mc, Entity entity, float partial) {
        float rawYaw = entity.getViewYRot(partial);
        // Non-living entities use the view yaw as body yaw and a right main arm.
        float bodyYaw = rawYaw;
        boolean mainRight = true;
        if (entity instanceof LivingEntity living) {
            bodyYaw = Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot);
            mainRight = living.getMainArm() == HumanoidArm.RIGHT;
        }
        boolean firstPerson = entity == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
        return VFXHelper.Firing.traceRig(entity.getPosition(partial),
                entity.getBbHeight(), bodyYaw, rawYaw, entity.getViewXRot(partial),
                mainRight, firstPerson);
    }

    /**
     * Follows the jet hammer's entity: the direction comes from its motion,
     * lightly blended, and the position is its interpolated center. Once the
     * entity is gone the effect breaks and fades over 14 ticks; if it was
     * never seen, it is dropped after 6.
     */
    private static void trackJet(Fx fx, @Nullable Entity entity, float partial, float age) {
        // Once broken, position and direction stay frozen for the fade.
        if (fx.broken >= 0) {
            return;
        }
        if (entity != null && entity.isAlive()) {
            // Per-tick motion; falls back to the entity's velocity when it
            // hasn't moved.
            Vec3 now = entity.position();
            Vec3 prev = new Vec3(entity.xo, entity.yo, entity.zo);
            Vec3 step = now.subtract(prev);
            // 1.0E-6 squared is 0.001 blocks per tick.
            if (step.lengthSqr() < 1.0E-6) {
                step = entity.getDeltaMovement();
            }
            if (step.lengthSqr() > 1.0E-6) {
                Vec3 dir = step.normalize();
                // Light smoothing of the direction.
                Vec3 mixed = fx.dir == null ? dir : fx.dir.lerp(dir, 0.35);
                // Opposite directions can cancel to near zero, so the new direction is taken
                // rather than normalizing nothing.
                fx.dir = mixed.lengthSqr() < 1.0E-6 ? dir : mixed.normalize();
            } else if (fx.dir == null) {
                // Fallback from the packet yaw, so yaw 0 points to +Z and yaw 90 to -X.
                float yaw = fx.yaw * Mth.DEG_TO_RAD;
                fx.dir = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            }
            fx.pos = entity.getPosition(partial).add(0, entity.getBbHeight() * 0.5, 0);
            return;
        }
        if (fx.pos == null) {
            // Never seen: drop it rather than keep an empty effect alive.
            if (age > 6) {
                // Life 0 drops it on the next frame, because its age is already past 0.
                fx.life = 0;
            }
            return;
        }
        fx.broken = age;
        // Breaking at age 20.4 gives life 34. This can extend the life past its original value.
        fx.life = (int) age + 14;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        var level = mc.level;
        // No world: the FX are strays, clear them.
        if (level == null) {
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        // Camera-relative world transform.
        Matrix4f world = new Matrix4f().translate(
                (float) -camPos.x, (float) -camPos.y, (float) -camPos.z);

        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // Drop expired effects before drawing.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life);

        for (Fx fx : EFFECTS) {
            float age = now - fx.born + partial;

            Entity entity = level.getEntity(fx.entityId);
            if (follows(fx.kind)) {
                if (entity != null && entity.isAlive()) {
                    // If the caster is gone, the rig from the last frame is kept.
                    fx.rig = rig(mc, entity, partial);
                }
                if (fx.rig == null) {
                    continue; // no body in sight - nothing to embody yet
                }
            }
            // The jet hammer follows its entity until it breaks.
            if (fx.kind == 8) {
                trackJet(fx, entity, partial, age);
            }

            // Per-effect seed, so the random detail is the same every frame.
            vfx.seed(fx.seed);
            switch (fx.kind) {
                case 0 ->
                        vfx.effects().creationHammerCharge(fx.rig, age, fx.life, fx.shown(age));
                case 1 ->
                        vfx.effects().creationSlam(fx.anchor, fx.size, age, fx.power);
                case 4 ->
                        vfx.effects().creationSandSigns(fx.rig, age, fx.life, fx.shown(age));
                case 5 ->
                        vfx.effects().creationSandWhirl(fx.anchor, fx.size, age, fx.life, fx.power);
                case 2 ->
                        vfx.effects().creationShockwave(fx.anchor, fx.yaw, fx.size, age, fx.power);
                case 7 ->
                        vfx.effects().creationRushRock(fx.anchor, fx.size, fx.yaw, age, fx.power);
                case 8 -> {
                    if (fx.pos != null && fx.dir != null) {
                        vfx.effects().creationJetHammer(fx.pos, fx.dir, fx.size, age,
                                fx.broken < 0 ? -1F : age - fx.broken);
                    }
                }
                case 6 ->
                        vfx.effects().creationSwallow(fx.anchor, fx.size, age, fx.power);
                case 9 ->
                        vfx.effects().creationEnvy(fx.rig, age, fx.power);
                case 10 -> {
                    // The server's duration, without the client fade.
                    int tremor = fx.life - 6;
                    vfx.effects().gideonTremor(fx.anchor, fx.size, age, tremor, fx.power);
                }
                case 11 ->
                        vfx.effects().gideonEruption(fx.anchor, fx.size, age, fx.power);
                case 12 ->
                        vfx.effects().gideonGladius(fx.anchor, fx.yaw, fx.size, age, fx.power);
                default -> { }
            }
        }
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Emit before flush, or the collected geometry is never drawn.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
