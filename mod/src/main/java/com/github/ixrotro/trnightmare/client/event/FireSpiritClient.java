/*
 * Tracks Fire Spirit effects received from the server and draws them each frame after particles.
 * handle sorts packets by kind. Kinds 0 and 2 refresh a chant keyed by caster, and kind 1 ends the
 * chant and queues a launched flame. Kind 3 ends the chant and starts a rush that lasts until a
 * game-time deadline, and kind 4 queues a punch explosion. The render handler expires each
 * collection against the level's game time, then draws everything through one builder emitted at
 * the end. State is cleared on logout and whenever no level is present.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;
import com.github.ixrotro.trnightmare.network.play2client.FireSpiritFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Fire Spirit cast visuals: chant charges, fist flames, rushes, launched
 * flames with their explosions, and punch explosions.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class FireSpiritClient {
    /** A chant not refreshed for longer than this many ticks is dropped. */
    private static final int CHANT_LINGER = 6;

    /**
     * Explosion lifetimes in ticks. BURST_LIFE applies to shots with a positive value,
     * FIREBALL_LIFE to all other shots, and PUNCH_LIFE to punches.
     */
    private static final float BURST_LIFE = 40.0F;
    private static final float FIREBALL_LIFE = 22.0F;
    private static final float PUNCH_LIFE = 10.0F;

    /**
     * kind 0 draws the brilliant chant and any other kind draws fist flames. lastHeld is the game
     * time of the latest refresh.
     */
    private record Chant(int kind, float progress, long lastHeld, long seed) {
    }

    private record Timed(FireSpiritFxPacket packet, long born) {
    }

    /**
     * Maps are keyed by entity id, so each caster has at most one chant and one rush, and a
     * repeated packet replaces the earlier entry.
     */
    private static final Map<Integer, Chant> CHANTS = new HashMap<>();
    private static final Map<Integer, Long> RUSHES = new HashMap<>();
    private static final List<Timed> SHOTS = new ArrayList<>();
    private static final List<Timed> PUNCHES = new ArrayList<>();

    private FireSpiritClient() {
    }

    public static void handle(FireSpiritFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (packet.kind()) {
            // Each chant packet re-stamps lastHeld, so a chant only stays visible while packets
            // keep arriving at least every CHANT_LINGER ticks.
            case 0, 2 -> CHANTS.put(packet.casterId(),
                    new Chant(packet.kind(), packet.value(), now, packet.seed()));
            case 1 -> {
                CHANTS.remove(packet.casterId());
                SHOTS.add(new Timed(packet, now));
            }
            case 3 -> {
                CHANTS.remove(packet.casterId());
                // The rush stores an absolute end time. For example, now 500 and duration 30 give
                // 530, and the rush draws until game time passes 530.
                RUSHES.put(packet.casterId(), now + packet.duration());
            }
            case 4 -> PUNCHES.add(new Timed(packet, now));
            default -> {
                // unknown kinds ignored
            }
        }
    }

    /** Leaving a world drops all state, since the render pass does not run without a level. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        CHANTS.clear();
        RUSHES.clear();
        SHOTS.clear();
        PUNCHES.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            CHANTS.clear();
            RUSHES.clear();
            SHOTS.clear();
            PUNCHES.clear();
            return;
        }
        if (CHANTS.isEmpty() && RUSHES.isEmpty() && SHOTS.isEmpty() && PUNCHES.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Game time plus the partial tick, used as the animation clock for chants, rushes and
        // shots.
        float time = now + partial;
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // Chants: the brilliant chant between the hands, or flames on both fists.
        CHANTS.values().removeIf(chant -> now - chant.lastHeld() > CHANT_LINGER);
        // Casters that are not loaded or not living are skipped, but their chant entry stays until
        // it lingers out.
        CHANTS.forEach((id, chant) -> {
            if (!(level.getEntity(id) instanceof LivingEntity caster)) {
                return;
            }
            // Scale is height relative to a 1.8-block entity, so a 3.6-tall caster gets 2.0.
            float scale = caster.getBbHeight() / 1.8F;
            vfx.time(time).seed(chant.seed());
            if (chant.kind() == 0) {
                vfx.effects().brilliantChant(
                        hand(caster, partial, 0.35F, 1.05F, 0.45F),
                        hand(caster, partial, -0.35F, 1.05F, 0.45F),
                        hand(caster, partial, 0.0F, 1.15F, 0.75F),
                        chant.progress(), scale);
            } else {
                // Fist Flame: both fists wrapped in fire that grows with progress.
                float size = scale * (0.12F + 0.14F * chant.progress());
                // Fist size grows from 0.12 × scale at progress 0 to 0.26 × scale at progress 1.
                // For example, progress 0.5 at scale 1 gives 0.19.
                vfx.effects()
                        .fistFlame(hand(caster, partial, 0.38F, 0.95F, 0.35F), size, 1.0F)
                        .fistFlame(hand(caster, partial, -0.38F, 0.95F, 0.35F), size, 1.0F);
            }
        });

        // Rushes: burning fists that jab forward in turn.
        RUSHES.values().removeIf(until -> now > until);
        RUSHES.forEach((id, until) -> {
            if (!(level.getEntity(id) instanceof LivingEntity caster)) {
                return;
            }
            float scale = caster.getBbHeight() / 1.8F;
            // The positive half of the sine pushes the left fist up to 0.35 further forward and
            // the negative half pushes the right fist, so the fists alternate about every 3.9
            // ticks (2π / 1.6).
            float jab = Mth.sin(time * 1.6F);
            // Seeding by entity id keeps each rush's randomness stable for its caster.
            vfx.time(time).seed(id);
            vfx.effects()
                    .fistFlame(hand(caster, partial, 0.38F, 1.05F, 0.35F + 0.35F * Math.max(0.0F, jab)), scale * 0.26F, 1.0F)
                    .fistFlame(hand(caster, partial, -0.38F, 1.05F, 0.35F + 0.35F * Math.max(0.0F, -jab)), scale * 0.26F, 1.0F);
        });

        // Launched flames in flight, then their explosions.
        SHOTS.removeIf(shot -> now - shot.born()
                > shot.packet().duration() + (shot.packet().value() > 0.0F ? BURST_LIFE : FIREBALL_LIFE));
        // A shot is kept for its flight duration plus its explosion life. For example, duration 10
        // with a burst is kept until age 50.
        for (Timed shot : SHOTS) {
            FireSpiritFxPacket packet = shot.packet();
            float age = (now - shot.born()) + partial;
            // The sign of value selects burst or fireball, and its magnitude is what
            // flameExplosion receives.
            boolean burst = packet.value() > 0.0F;
            vfx.time(time).seed(packet.seed());
            // While in flight, the position is interpolated from start to end by age / duration. A
            // duration of 0 or less never satisfies this test, so the shot goes straight to its
            // explosion with no division.
            if (age < packet.duration()) {
                Vec3 velocity = packet.end().subtract(packet.start());
                vfx.effects().brilliantFlame(packet.start().lerp(packet.end(), age / packet.duration()),
                        velocity, burst ? 0.9F : 0.75F, 1.0F);
            } else {
                // Explosion age is counted from the moment the flight ends.
                vfx.effects().flameExplosion(packet.end(), age - packet.duration(),
                        burst ? BURST_LIFE : FIREBALL_LIFE, Math.abs(packet.value()), burst);
            }
        }

        // Punch explosions at the positions sent by the server.
        PUNCHES.removeIf(punch -> now - punch.born() > PUNCH_LIFE);
        // Punches live for ages 0 through PUNCH_LIFE ticks.
        for (Timed punch : PUNCHES) {
            vfx.time(time).seed(punch.packet().seed())
                    .effects().flameExplosion(punch.packet().start(),
                            (now - punch.born()) + partial, PUNCH_LIFE, punch.packet().value(), false);
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }

    /**
     * A point offset from the entity's feet in body-yaw space: to its left (+)
     * or right (-), up and forward, scaled by its height. Entities in dragon
     * form use the mouth position instead.
     */
    private static Vec3 hand(Entity entity, float partial, float left, float up, float forward) {
        // In dragon form, the mouth replaces both hands, so left, up and forward are ignored.
        Vec3 mouth = DragonFormCast.mouth(entity, partial);
        if (mouth != null) {
            return mouth;
        }
        // rotLerp interpolates body yaw along the shortest turn. Non-living entities use their
        // current yaw.
        float yaw = (entity instanceof LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot) : entity.getYRot()) * Mth.DEG_TO_RAD;
        float scale = entity.getBbHeight() / 1.8F;
        // ahead is the facing direction for a yaw and side points to its left. For example, yaw 0
        // faces +Z and side is +X.
        Vec3 ahead = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
        Vec3 side = new Vec3(Mth.cos(yaw), 0.0D, Mth.sin(yaw));
        return entity.getPosition(partial)
                .add(ahead.scale(forward * scale))
                .add(side.scale(left * scale))
                .add(0.0D, up * scale, 0.0D);
    }
}
