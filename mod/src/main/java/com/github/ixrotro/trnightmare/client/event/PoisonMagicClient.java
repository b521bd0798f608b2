/*
 * Receives poison magic FX packets on the client and keeps them in three kinds of static state:
 * timestamped effect records, per-target mark expiries, and per-entity scale timers. handle stamps
 * each packet with the current game time and routes it into those collections. onRenderLevelStage
 * prunes every collection by age, then draws each surviving effect through VFXHelper.Firing into
 * one shared Layers batch, which is emitted once with a camera-relative matrix. castScales and
 * hearingScales read the same timer maps to give a 0..1 render-scale amount per entity. When no
 * level is loaded, all state is cleared.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side storage for the poison magic FX packets. Each packet is a one-shot
 * event; the render pass snapshots what to draw from the current game time and
 * the aged packets are pruned every frame. The geometry lives in
 * {@link VFXHelper.Firing}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class PoisonMagicClient {
    /**
     * Pairs a packet with the game tick it arrived on; the render pass derives age as now minus
     * born plus the partial tick.
     */
    private record Timed(PoisonMagicFxPacket packet, long born) {}

    private static final List<Timed> EFFECTS = new ArrayList<>();
    /**
     * Mark expiry game time keyed by target entity id; the marker keeps drawing, fading, until 4
     * ticks past this value.
     */
    private static final Map<Integer, Long> MARKS = new HashMap<>();
    /** Cast start (game time) by caster while a spell-cast inflation is active. */
    private static final Map<Integer, Long> SCALE_CASTS = new HashMap<>();
    /** Hearing window end (game time) by holder. */
    private static final Map<Integer, Long> SCALE_HEARING = new HashMap<>();
    /**
     * Ticks a cast inflation lasts; handle also uses it as the cutoff for whether a previous cast
     * still counts as running.
     */
    private static final float SCALE_CAST_LIFE = 60f;
    private static final float SCALE_FADE_IN = 4f;
    private static final float SCALE_FADE_OUT = 10f;
    /**
     * Ticks that each kind 11 packet pushes the hearing window forward from its arrival.
     */
    private static final long SCALE_HEAR_LEASE = 30L;

    private PoisonMagicClient() {}

    /**
     * 0..1 inflation amount for a casting entity's render scale, with a quick
     * ease-in and a longer ease-out so multiple casts glide instead of popping.
     */
    public static float castScales(int entityId, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        Long born = SCALE_CASTS.get(entityId);
        if (level == null || born == null) return 0f;
        // Example: born 100, game time 110, partial 0.5 gives age 10.5.
        float age = (level.getGameTime() - born) + partialTick;
        if (age < 0f || age > SCALE_CAST_LIFE) return 0f;
        float fadeIn = Mth.clamp(age / SCALE_FADE_IN, 0f, 1f);
        // Product of two ramps. At age 2: fadeIn 0.5, fadeOut 1, result 0.5. At age 30: result 1.
        // At age 55: fadeOut (60-55)/10 = 0.5, result 0.5.
        float fadeOut = Mth.clamp((SCALE_CAST_LIFE - age) / SCALE_FADE_OUT, 0f, 1f);
        return fadeIn * fadeOut;
    }

    /** 1 while the holder's hearing window is active, easing out at the end. */
    public static float hearingScales(int entityId, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        Long until = SCALE_HEARING.get(entityId);
        if (level == null || until == null) return 0f;
        // Remaining ticks spread over a 6-tick ease. With 3 ticks left the result is 0.5; once the
        // window has passed it is 0.
        float remaining = (until - level.getGameTime()) - partialTick;
        return Mth.clamp(remaining / 6f, 0f, 1f);
    }

    public static void handle(PoisonMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // Kind 12 sets or clears the hearing window outright and is never stored as a drawable
        // effect; a duration of zero or less clears it.
        if (packet.kind() == 12) {
            if (packet.duration() <= 0) SCALE_HEARING.remove(packet.casterId());
            else SCALE_HEARING.put(packet.casterId(), now + packet.duration());
            return;
        }
        switch (packet.kind()) {
            case 1, 2, 4, 13 -> {
                Long old = SCALE_CASTS.get(packet.casterId());
                // A recast during a live inflation keeps at most SCALE_FADE_IN ticks of age, so
                // the amount does not drop back to 0. Example: old born 95, now 100, shown =
                // min(5, 4) = 4, stored born 96, so fadeIn stays 1 while fadeOut restarts. An old
                // entry past 60 ticks starts fresh at now. The max(0, …) covers an old born after
                // now, which makes shown negative.
                long shown = (old == null || now - old > SCALE_CAST_LIFE)
                        ? 0L : Math.min(now - old, (long) SCALE_FADE_IN);
                SCALE_CASTS.put(packet.casterId(), now - Math.max(0L, shown));
            }
            // Kind 11 renews a 30-tick window and then also falls through to be stored as a
            // drawable effect.
            case 11 -> SCALE_HEARING.put(packet.casterId(), now + SCALE_HEAR_LEASE);
            default -> { }
        }
        // Marks refresh/extend in a small map so a repeat just pushes the
        // expiry; everything else is stored as a timestamped event packet.
        if (packet.kind() == 5) {
            Long old = MARKS.get(packet.targetId());
            // Math.max keeps a zero or negative duration at one tick, and a repeat mark can only
            // extend the stored expiry, never shorten it.
            long until = now + Math.max(1, packet.duration());
            MARKS.put(packet.targetId(), old == null ? until : Math.max(old, until));
        } else {
            EFFECTS.add(new Timed(packet, now));
        }
    }

    /**
     * Lifetime in ticks per kind; the render pass drops an effect once its age exceeds this plus
     * 1. Duration-based kinds add a fixed tail after their duration.
     */
    private static float life(PoisonMagicFxPacket p) {
        return switch (p.kind()) {
            case 1 -> p.duration() + 12f;
            case 2 -> 12f;
            case 3 -> p.duration() + 14f;
            case 4 -> p.duration() + 8f;
            case 6 -> p.duration() + 6f;
            case 8 -> 16f;
            case 9 -> p.duration() + 16f;
            case 10 -> 18f;
            case 11 -> 24f;
            case 13 -> p.duration() + 14f;
            default -> 14f;
        };
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per render stage, so drawing is limited to the single stage after
        // particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level, every map is emptied, so entity ids and game times from a previous
        // level are not applied to the next one.
        if (level == null) {
            EFFECTS.clear();
            MARKS.clear();
            SCALE_CASTS.clear();
            SCALE_HEARING.clear();
            return;
        }
        long now = level.getGameTime();
        // Entries stamped later than the current game time are dropped as well as aged ones, so a
        // backwards jump in game time cannot leave them stuck.
        EFFECTS.removeIf(fx -> now - fx.born() > life(fx.packet()) + 1f || fx.born() > now);
        // Marks go 4 ticks after expiry, matching the marker fade, or when their expiry is more
        // than 200 ticks ahead.
        MARKS.values().removeIf(until -> until + 4 < now || until - now > 200);
        SCALE_CASTS.values().removeIf(born -> now - born > (long) SCALE_CAST_LIFE + 2 || born > now);
        SCALE_HEARING.values().removeIf(until -> until + 8 < now || until - now > 200);
        // The scale maps need no drawing here, so the pass stops when there are no effects and no
        // marks.
        if (EFFECTS.isEmpty() && MARKS.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Effect geometry is given in world coordinates; translating by minus the camera position
        // makes it camera-relative for the buffers.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        for (Timed fx : EFFECTS) {
            PoisonMagicFxPacket p = fx.packet();
            float age = (now - fx.born()) + partial;
            switch (p.kind()) {
                // Kind 1 draws only while its caster is loaded, from a point 0.45 blocks ahead of
                // the eyes along the view and 0.12 below.
                case 1 -> {
                    Entity caster = level.getEntity(p.casterId());
                    if (caster != null) {
                        Vec3 dir = caster.getViewVector(partial);
                        Vec3 mouth = caster.getEyePosition(partial).add(dir.scale(0.45))
                                .add(0, -0.12, 0);
                        VFXHelper.Firing.poisonRoar(layers, null, cam, mouth, dir, age,
                                p.duration(), p.value(), (float) p.end().x, p.seed());
                    }
                }
                // Follows the caster at 60% of its height when loaded, otherwise uses the packet's
                // start point.
                case 2 -> {
                    Entity caster = level.getEntity(p.casterId());
                    Vec3 center = caster != null
                            ? caster.getPosition(partial).add(0, caster.getBbHeight() * 0.6, 0)
                            : p.start();
                    VFXHelper.Firing.poisonFang(layers, null, cam, center, p.end(), age,
                            p.value(), p.duration() == 1, p.seed());
                }
                case 3 -> VFXHelper.Firing.poisonMist(layers, null, cam,
                        p.start(), age, p.duration(), p.value(), p.targetId() == 1, p.seed());
                case 4 -> {
                    Entity caster = level.getEntity(p.casterId());
                    Vec3 center = caster != null
                            ? caster.getPosition(partial).add(0, caster.getBbHeight() * 0.5, 0)
                            : p.start();
                    VFXHelper.Firing.poisonWing(layers, null, cam, center, p.end().x, age,
                            p.duration(), p.value(), p.targetId(), p.seed());
                }
                case 6 -> {
                    // Progress is age / flight, with flight at least 1 to avoid dividing by zero.
                    // Drawing stops when the flight ends, though the entry lives on for its 6-tick
                    // tail.
                    float flight = Math.max(1, p.duration());
                    if (age < flight) {
                        VFXHelper.Firing.venomDart(layers, null, cam, p.start(), p.end(), age / flight, 1f);
                    }
                }
                case 9 -> VFXHelper.Firing.acidRain(layers, null, cam,
                        p.start(), age, p.duration(), p.value(), p.seed());
                case 8 -> {
                    Entity caster = level.getEntity(p.casterId());
                    Vec3 mouth = p.start();
                    Vec3 dir = p.end();
                    if (caster != null) {
                        dir = caster.getViewVector(partial);
                        mouth = caster.getEyePosition(partial).add(dir.scale(0.35))
                                .add(0, -0.15, 0);
                    }
                    VFXHelper.Firing.poisonEat(layers, null, cam, mouth, dir, age, p.seed());
                }
                case 13 -> {
                    Entity caster = level.getEntity(p.casterId());
                    // The storm follows the caster only during its duration, then stays at the
                    // packet start.
                    Vec3 center = (caster != null && age <= p.duration())
                            ? caster.getPosition(partial) : p.start();
                    VFXHelper.Firing.poisonFangStorm(layers, null, cam, center, age,
                            p.duration(), p.value(), p.seed());
                }
                case 10 -> {
                    Entity target = level.getEntity(p.targetId());
                    Vec3 to = target != null
                            ? target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0)
                            : p.end();
                    VFXHelper.Firing.venomJump(layers, null, cam, p.start(), to, age, p.seed());
                }
                case 11 -> {
                    Entity caster = level.getEntity(p.casterId());
                    Vec3 head = caster != null ? caster.getEyePosition(partial) : p.start();
                    VFXHelper.Firing.hearingPulse(layers, null, cam, head, age, p.value(), p.seed());
                }
                // Any kind without its own case, and not consumed in handle, renders as an impact.
                default -> VFXHelper.Firing.poisonImpact(layers, null, cam, p.start(), age,
                        p.value(), p.duration(), p.seed());
            }
        }

        for (Map.Entry<Integer, Long> mark : MARKS.entrySet()) {
            Entity mob = level.getEntity(mark.getKey());
            // Unloaded or dead targets are skipped but stay in the map until pruning removes them.
            if (mob == null || !mob.isAlive()) continue;
            // Alpha fades over the 4 ticks after expiry. With expiry equal to now, left is about 4
            // and alpha about 1; with expiry 2 ticks ago, alpha is 0.5.
            float left = (mark.getValue() - now) + 4f - partial;
            float alpha = Mth.clamp(left / 4f, 0f, 1f);
            Vec3 head = mob.getPosition(partial).add(0, mob.getBbHeight(), 0);
            VFXHelper.Firing.hearingMarker(layers, null, cam, head, now + partial, alpha);
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // All layers are emitted in one pass with the camera matrix, then the batch is ended so
        // the geometry is flushed this frame.
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
