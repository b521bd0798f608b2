/*
 * Turns inbound bubble-magic packets into client-side effects and draws them each frame. handle()
 * reads the packet's kind, stamps it with the current game tick, and files it into one of several
 * static lists or maps. Maps are keyed by seed, caster, target or caster/target pair, so a later
 * packet can refresh, correct or end an effect that is still running. onRenderLevelStage() reads
 * the same collections at the AFTER_PARTICLES stage. It drops each entry whose age has passed its
 * lifetime plus a short grace, draws the rest into one VFXHelper.Layers, and emits that batch
 * once.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.BubbleMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side renderer and animator for every Bubble-magic effect (the {@link BubbleMagicFxPacket}). Each
 * effect is kept in a small live collection and drawn each frame through {@link VFXHelper.Firing} into one
 * shared batch.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class BubbleMagicClient {
    /**
     * One time-limited effect, stamped with the game tick it arrived on.
     */
    private record Timed(BubbleMagicFxPacket packet, long born) {
    }

    /**
     * A live effect whose life and value can be refreshed by later packets.
     */
    private static final class Live {
        final BubbleMagicFxPacket packet;
        final long born;
        /**
         * Ticks after born until the effect expires; a refresh can extend it without resetting
         * born, so the animation age keeps running.
         */
        float life;
        /**
         * Current strength of the effect: a cling's count or a prison's value, overwritten by
         * later packets of the matching kind.
         */
        float value;

        Live(BubbleMagicFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
            this.life = packet.duration();
            this.value = packet.value();
        }
    }

    private static final List<Timed> BURSTS = new ArrayList<>();
    private static final List<Timed> SPRAYS = new ArrayList<>();
    private static final List<Timed> FOAMS = new ArrayList<>();

    private static final Map<Long, Timed> SHOTS = new HashMap<>();
    /**
     * Key from clingKey(); a caster may hold one cling per target, and a repeat packet for the
     * same pair refreshes it instead of adding a second.
     */
    private static final Map<Long, Live> CLINGS = new HashMap<>(); // (casterId<<32 | targetId) -> bubble
    private static final Map<Integer, Live> PRISONS = new HashMap<>(); // targetId -> prison
    private static final Map<Integer, Live> SHIELDS = new HashMap<>(); // casterId -> shield
    private static final Map<Long, Live> ABYSSES = new HashMap<>(); // seed -> abyss

    private BubbleMagicClient() {
    }

    private static long clingKey(int casterId, int targetId) {
        // The target is masked to its low 32 bits so a negative id cannot sign-extend over the
        // caster half. For example, caster 1 and target -1 give 0x00000001FFFFFFFF, whereas
        // without the mask the result would be -1 and case 5's key >> 32 would no longer find
        // caster 1.
        return ((long) casterId << 32) | (targetId & 0xFFFFFFFFL);
    }

    /**
     * Apply an inbound packet: start, refresh, grow, update, correct, or end the matching effect.
     */
    public static void handle(BubbleMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level there is no game time to stamp, so the packet is dropped.
        if (level == null)
            return;
        long now = level.getGameTime();
        Timed timed = new Timed(packet, now);
        switch (packet.kind()) {
            case 0 -> SHOTS.put(packet.seed(), timed);
            case 1 -> {
                // The shot's impact ends its flight entry, keyed by the same seed, and a pop burst
                // replaces it.
                SHOTS.remove(packet.seed());
                BURSTS.add(timed);
            }
            case 2 -> SPRAYS.add(timed);
            case 3 -> {
                long key = clingKey(packet.casterId(), packet.targetId());
                Live live = CLINGS.get(key);
                if (live == null)
                    CLINGS.put(key, new Live(packet, now));
                else {
                    live.value = packet.value();
                    // The expiry is pushed to duration ticks from now. For example, born 100, now
                    // 130 and duration 40 give life 70, so the cling is pruned after tick 172
                    // (born + life + 2).
                    live.life = (now - live.born) + packet.duration();
                }
            }
            case 4 -> {
                CLINGS.remove(clingKey(packet.casterId(), packet.targetId()));
                BURSTS.add(timed);
            }
            case 5 -> CLINGS.keySet()
                    .removeIf(key -> (int) (key >> 32) == packet.casterId());
            case 6 -> PRISONS.put(packet.targetId(), new Live(packet, now));
            case 7 -> {
                Live live = PRISONS.get(packet.targetId());
                if (live != null)
                    live.value = packet.value();
                BURSTS.add(timed);
            }
            case 8 -> {
                Live live = PRISONS.remove(packet.targetId());
                if (live != null)
                    BURSTS.add(new Timed(
                            new BubbleMagicFxPacket(packet.kind(), packet.casterId(), packet.targetId(),
                                    packet.start(), live.packet.end(), 0, packet.value(), 0f, packet.seed()),
                            now));
                else
                    BURSTS.add(timed);
            }
            case 9 -> SHIELDS.put(packet.casterId(), new Live(packet, now));
            case 11 -> {
                Live live = SHIELDS.remove(packet.casterId());
                // The pop radius comes from the shield being removed, or 1.5 if none is known. It
                // travels in the value slot, and the packet's own value moves to extra, which the
                // render switch prefers when positive.
                float radius = live != null ? live.packet.value() : 1.5f;
                BURSTS.add(new Timed(
                        new BubbleMagicFxPacket(packet.kind(), packet.casterId(), -1, packet.start(), packet.end(), 0,
                                radius, packet.value(), packet.seed()),
                        now));
            }
            case 13 -> FOAMS.add(timed);
            case 14 -> ABYSSES.put(packet.seed(), new Live(packet, now));
            case 15 -> {
                ABYSSES.remove(packet.seed());
                BURSTS.add(timed);
            }
            // Any kind without a case of its own becomes a burst; the render switch draws such
            // kinds as a ripple lasting life() ticks.
            default -> BURSTS.add(timed);
        }
    }

    private static float life(BubbleMagicFxPacket p) {
        // Burst lifetime in ticks for each kind; bursts are pruned one tick after this.
        return switch (p.kind()) {
            case 7, 10, 12 -> 8f;
            case 15 -> 26f;
            default -> 14f;
        };
    }

    private static boolean empty() {
        return BURSTS.isEmpty() && SPRAYS.isEmpty() && FOAMS.isEmpty() && SHOTS.isEmpty() && CLINGS.isEmpty()
                && PRISONS.isEmpty() && SHIELDS.isEmpty() && ABYSSES.isEmpty();
    }

    private static void clear() {
        BURSTS.clear();
        SPRAYS.clear();
        FOAMS.clear();
        SHOTS.clear();
        CLINGS.clear();
        PRISONS.clear();
        SHIELDS.clear();
        ABYSSES.clear();
    }

    /**
     * Render every active Bubble-magic effect this frame.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Leaving the world wipes every effect so stale entries cannot reappear in the next
            // level.
            clear();
            return;
        }
        if (empty())
            return;
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Camera-relative frame shared by every Firing call.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Foam patches, kept a little past their duration.
        FOAMS.removeIf(f -> now - f.born() > f.packet().duration() + 8f + 2f || now < f.born());
        for (Timed foam : FOAMS) {
            BubbleMagicFxPacket p = foam.packet();
            VFXHelper.Firing.bubbleFoamField(layers, world, cam, p.start(), p.value(), (now - foam.born()) + partial,
                    p.duration(), p.seed());
        }
        // Abysses.
        ABYSSES.values().removeIf(a -> now - a.born > a.life + 20 || now < a.born);
        for (Live abyss : ABYSSES.values()) {
            BubbleMagicFxPacket p = abyss.packet;
            VFXHelper.Firing.bubbleAbyss(layers, world, cam, p.start(), p.value(), (now - abyss.born) + partial,
                    abyss.life, p.seed());
        }
        // Sprays, following the caster's eye and look while the caster is loaded.
        SPRAYS.removeIf(s -> now - s.born() > s.packet().duration() + 12f || now < s.born());
        for (Timed spray : SPRAYS) {
            BubbleMagicFxPacket p = spray.packet();
            Entity caster = level.getEntity(p.casterId());
            // If the caster is not loaded, the packet's start and end stand in for its eye and
            // look.
            Vec3 eye = caster != null ? caster.getEyePosition(partial) : p.start();
            Vec3 look = caster != null ? caster.getViewVector(partial) : p.end();
            VFXHelper.Firing.bubbleSpray(layers, world, cam, eye, look, p.value(), p.extra(),
                    (now - spray.born()) + partial, p.duration(), p.seed());
        }
        // Shots in flight move from start along the per-tick velocity in end; they are dropped on impact
        // or once their duration has run out.
        SHOTS.values()
                .removeIf(s -> now - s.born() > s.packet().duration() + 2 || now < s.born());
        for (Timed shot : SHOTS.values()) {
            BubbleMagicFxPacket p = shot.packet();
            float age = (now - shot.born()) + partial;
            // Position is start plus velocity times fractional age. For example, start (0,0,0),
            // end (0.5,0,0) and age 4.0 put the shot at (2,0,0).
            Vec3 pos = p.start().add(p.end().scale(age));
            VFXHelper.Firing.bubbleShot(layers, world, cam, pos, p.end(), p.value(), age, p.seed());
        }
        // Clinging bubbles, drawn on their target while it is loaded.
        CLINGS.values().removeIf(c -> now - c.born > c.life + 2 || now < c.born);
        for (Live cling : CLINGS.values()) {
            BubbleMagicFxPacket p = cling.packet;
            Entity target = level.getEntity(p.targetId());
            if (target == null)
                continue;
            Vec3 feet = target.getPosition(partial);
            VFXHelper.Firing.bubbleCling(layers, world, cam, feet, target.getBbWidth(), target.getBbHeight(),
                    Math.round(cling.value), (now - cling.born) + partial, p.seed());
        }
        // Bubble prisons around their target.
        PRISONS.values().removeIf(pr -> now - pr.born > pr.life + 4 || now < pr.born);
        for (Live prison : PRISONS.values()) {
            BubbleMagicFxPacket p = prison.packet;
            Entity target = level.getEntity(p.targetId());
            Vec3 feet = target != null ? target.getPosition(partial) : p.start();
            // The prison's width and height come from end.x and end.y; value is the live one that
            // case 7 packets update.
            VFXHelper.Firing.bubblePrison(layers, world, cam, feet, (float) p.end().x, (float) p.end().y,
                    prison.value, (now - prison.born) + partial, prison.life, p.seed());
        }
        // Shields centered on the caster.
        SHIELDS.values().removeIf(s -> now - s.born > s.life + 2 || now < s.born);
        for (Map.Entry<Integer, Live> entry : SHIELDS.entrySet()) {
            Live shield = entry.getValue();
            Entity caster = level.getEntity(entry.getKey());
            if (caster == null)
                continue;
            // The shield is centred at half the caster's height above its feet.
            Vec3 center = caster.getPosition(partial).add(0, caster.getBbHeight() * 0.5, 0);
            VFXHelper.Firing.bubbleShield(layers, world, cam, center, shield.packet.value(),
                    (now - shield.born) + partial, shield.life, shield.packet.seed());
        }
        // Instant bursts.
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1 || now < b.born());
        for (Timed burst : BURSTS) {
            BubbleMagicFxPacket p = burst.packet();
            float age = (now - burst.born()) + partial;
            switch (p.kind()) {
                case 1 -> VFXHelper.Firing.bubblePop(layers, world, cam, p.start(),
                        p.value() > 0 ? 0.45f : 0.3f, age, p.seed());
                case 4 -> VFXHelper.Firing.bubblePop(layers, world, cam, p.start(),
                        (float) Math.max(p.end().x, p.end().y) * 0.4f + 0.05f * p.value(), age, p.seed());
                case 7 -> {
                    Live prison = PRISONS.get(p.targetId());
                    // The ripple sits on the prison's surface. For example, a prison of end (2,3)
                    // gives r = 3 × 0.5 + 0.45 = 1.95; without a live prison, r is 1.0.
                    double r = prison != null
                            ? Math.max(prison.packet.end().x, prison.packet.end().y) * 0.5 + 0.45
                            : 1.0;
                    Vec3 toCam = cam.subtract(p.start());
                    // When the camera sits on the impact point, normalising a near-zero vector
                    // would fail, so straight up is used instead.
                    Vec3 n = toCam.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : toCam.normalize();
                    VFXHelper.Firing.bubbleRipple(layers, world, cam, p.start().add(n.scale(r)), n, age, p.seed());
                }
                case 8 -> {
                    Entity target = level.getEntity(p.targetId());
                    Vec3 at = target instanceof LivingEntity living
                            ? living.getPosition(partial).add(0, living.getBbHeight() * 0.5, 0)
                            : p.start().add(0, p.end().y * 0.5, 0);
                    // For example, end (2,3) gives 1.95, scaled to 1.365 when value is not
                    // positive.
                    float size = (float) (Math.max(p.end().x, p.end().y) * 0.5 + 0.45)
                            * (p.value() > 0 ? 1f : 0.7f);
                    VFXHelper.Firing.bubblePop(layers, world, cam, at, size, age, p.seed());
                }
                case 11 -> VFXHelper.Firing.bubblePop(layers, world, cam, p.start(),
                        p.extra() > 0 ? p.extra() : p.value(), age, p.seed());
                case 15 -> VFXHelper.Firing.bubbleImplode(layers, world, cam, p.start(), p.value(),
                        age, p.seed());
                default -> VFXHelper.Firing.bubbleRipple(layers, world, cam, p.start(), p.end(), age, p.seed());
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Every effect is emitted and the buffers flushed in one pass, after all collections have
        // been drawn into layers.
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
