/*
 * Turns Gilgamesh effect packets into short-lived visuals drawn on the client. handle stamps each
 * packet with the level's game time and files it into one of ten static stores chosen by its kind.
 * onClientTick drops any entry older than its fixed or per-entry lifetime, or stamped after the
 * current time, and empties every store when no level is loaded. onRenderLevel draws what remains
 * once per frame into one VFXHelper.Layers batch, following each entity while it is loaded and
 * alive and otherwise using the positions recorded when the packet arrived.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.GilgameshFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side effects for the Gilgamesh skills. Each {@link GilgameshFxPacket} starts one effect, which this class
 * animates locally off the game clock and expires in {@link #onClientTick}.
 *
 * <p>Rendered in {@code RenderLevelStageEvent.Stage.AFTER_PARTICLES} via {@link VFXHelper.Layers}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class GilgameshClient {

    /**
     * Keyed by caster id, so a second chant from the same caster overwrites the first, and a
     * release (kind 1) removes it.
     */
    private static final Map<Integer, Chant> CHANTS = new HashMap<>();
    private static final List<Release> RELEASES = new ArrayList<>();
    private static final List<Burst> BLASTS = new ArrayList<>();
    private static final List<Burst> WINDS = new ArrayList<>();
    private static final List<Slash> SLASHES = new ArrayList<>();
    private static final List<Line> LINES = new ArrayList<>();
    private static final List<Area> FIELDS = new ArrayList<>();
    private static final List<Area> WAVES = new ArrayList<>();
    private static final List<Timed> AURAS = new ArrayList<>();
    private static final List<Timed> GATES = new ArrayList<>();

    private GilgameshClient() {}

    /**
     * targetId lets the slash follow a live target; center is the fallback point, and style passes
     * straight through to the renderer.
     */
    private record Slash(int targetId, Vec3 center, Vec3 dir, int style, long born) {}

    /**
     * "to" is filled from the packet's dir vector, which for kind 5 carries an end point rather
     * than a direction.
     */
    private record Line(Vec3 from, Vec3 to, long born) {}

    /**
     * life is the lifetime in ticks that onClientTick checks; waves always get 26.
     */
    private record Area(Vec3 center, float radius, int style, int life, long born) {}

    /**
     * at is the fallback position. style only matters for gates, since auras are always created
     * with 0.
     */
    private record Timed(int entityId, int life, int style, Vec3 at, long born) {}

    /** A casting entity's chant, with the cast position and facing as fallback when the caster isn't loaded. */
    private record Chant(long born, int ticks, Vec3 feet, Vec3 fwd) {}

    private record Release(int entityId, Vec3 feet, Vec3 fwd, long born) {}

    private record Burst(int entityId, Vec3 at, float radius, long born) {}

    /**
     * Packets arriving while no level is loaded are dropped, and unknown kinds are ignored. Every
     * entry records the current game time as its birth, and both expiry and animation age are
     * measured from it.
     */
    public static void handle(GilgameshFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // For radius effects, a carries the radius * 100.
        switch (packet.kind()) {
            // The tick count is clamped to at least 1 because rendering divides by it, so a=0
            // becomes a 1-tick chant instead of a division by zero.
            case 0 -> CHANTS.put(packet.entityId(),
                    new Chant(now, Math.max(1, packet.a()), packet.pos(), packet.dir()));
            case 1 -> {
                // Consumes any pending chant. The release sits at the live caster if it is loaded,
                // else at the chant's recorded feet, else at the packet position, while its facing
                // always comes from the packet.
                Chant chant = CHANTS.remove(packet.entityId());
                Entity caster = level.getEntity(packet.entityId());
                Vec3 feet = caster != null ? caster.position() : chant != null ? chant.feet() : packet.pos();
                RELEASES.add(new Release(packet.entityId(), feet, packet.dir(), now));
            }
            // Radius is sent as hundredths, so a=350 gives a 3.5-block burst.
            case 2 -> BLASTS.add(new Burst(packet.entityId(), packet.pos(), packet.a() / 100.0F, now));
            case 3 -> WINDS.add(new Burst(packet.entityId(), packet.pos(), packet.a() / 100.0F, now));
            case 4 -> SLASHES.add(new Slash(packet.entityId(), packet.pos(), packet.dir(), packet.a(), now));
            case 5 -> LINES.add(new Line(packet.pos(), packet.dir(), now));
            // Field: id = style, dir.x = lifetime in ticks.
            case 6 -> FIELDS.add(new Area(packet.pos(), packet.a() / 100.0F, packet.entityId(), (int) packet.dir().x, now));
            case 7 -> WAVES.add(new Area(packet.pos(), packet.a() / 100.0F, packet.entityId(), 26, now));
            // The aura's lifetime comes from a.
            case 8 -> AURAS.add(new Timed(packet.entityId(), packet.a(), 0, packet.pos(), now));
            // Gate: a = lifetime in ticks, dir.x = style.
            case 9 -> GATES.add(new Timed(packet.entityId(), packet.a(), (int) packet.dir().x, packet.pos(), now));
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            CHANTS.clear();
            RELEASES.clear();
            BLASTS.clear();
            WINDS.clear();
            SLASHES.clear();
            LINES.clear();
            FIELDS.clear();
            WAVES.clear();
            AURAS.clear();
            GATES.clear();
            return;
        }
        long now = level.getGameTime();
        // A chant lingers 10 ticks past its length: with ticks=40 and born=100 it is removed at
        // tick 151. Entries born after "now" are also discarded, which covers game time moving
        // backwards.
        CHANTS.values().removeIf(c -> (now - c.born()) > c.ticks() + 10L || now < c.born());
        // The long age is promoted to float for the comparison, so a release born at 100
        // disappears at tick 117.
        RELEASES.removeIf(r -> (now - r.born()) > 16.0F || now < r.born());
        BLASTS.removeIf(b -> (now - b.born()) > 34.0F || now < b.born());
        WINDS.removeIf(w -> (now - w.born()) > 30.0F || now < w.born());
        SLASHES.removeIf(s -> (now - s.born()) > 12.0F || now < s.born());
        LINES.removeIf(l -> (now - l.born()) > 16.0F || now < l.born());
        // These last four stores use each entry's own lifetime instead of a fixed constant.
        FIELDS.removeIf(f -> (now - f.born()) > f.life() || now < f.born());
        WAVES.removeIf(w -> (now - w.born()) > w.life() || now < w.born());
        AURAS.removeIf(a -> (now - a.born()) > a.life() || now < a.born());
        GATES.removeIf(g -> (now - g.born()) > g.life() || now < g.born());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing happens at a single stage only. The emptiness test runs before the level is
        // looked up, so a frame with no effects costs almost nothing.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (CHANTS.isEmpty() && RELEASES.isEmpty() && BLASTS.isEmpty() && WINDS.isEmpty() && SLASHES.isEmpty()
                && LINES.isEmpty() && FIELDS.isEmpty() && WAVES.isEmpty() && AURAS.isEmpty() && GATES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // partial interpolates between ticks, and time = tick + partial gives effects a smooth
        // clock for pulsing.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long tick = level.getGameTime();
        float time = tick + partial;
        Vec3 cam = event.getCamera().getPosition();
        // Geometry is built in world coordinates; this matrix shifts it to be camera-relative when
        // the batch is emitted at the end.
        Matrix4f matrix = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        for (Map.Entry<Integer, Chant> e : CHANTS.entrySet()) {
            Chant c = e.getValue();
            Entity ent = level.getEntity(e.getKey());
            // A dead or unloaded caster falls back to the cast-time snapshot. The height still
            // comes from the entity whenever it exists, and defaults to 1.8 only when it is
            // missing.
            Vec3 feet = ent != null && ent.isAlive() ? ent.getPosition(partial) : c.feet();
            Vec3 fwd = ent != null && ent.isAlive() ? ent.getViewVector(partial) : c.fwd();
            float bb = ent != null ? ent.getBbHeight() : 1.8f;
            // Chant progress runs from 0 to 1: with ticks=20 and age 10.5 it is 0.525, and it
            // stays at 1 during the 10 extra lingering ticks.
            float f = Math.min(1f, ((tick - c.born()) + partial) / c.ticks());
            VFXHelper.Firing.melammuChant(layers, null, cam, feet, bb, fwd, f, time);
        }

        for (Release r : RELEASES) {
            Entity ent = level.getEntity(r.entityId());
            Vec3 feet = ent != null && ent.isAlive() ? ent.getPosition(partial) : r.feet();
            float bb = ent != null ? ent.getBbHeight() : 1.8f;
            VFXHelper.Firing.melammuRelease(layers, null, cam, feet, bb, r.fwd(),
                    (tick - r.born()) + partial);
        }

        for (Burst b : BLASTS) {
            // The seed mixes birth time with x, so bursts born on the same tick at different spots
            // animate differently.
            VFXHelper.Firing.melammuDetonation(layers, null, cam, b.at(), b.radius(),
                    (tick - b.born()) + partial, b.born() * 31L + (long) (b.at().x * 7.0));
        }

        for (Burst w : WINDS) {
            Entity ent = level.getEntity(w.entityId());
            // Winds follow their caster while it is alive and stay at the packet position
            // otherwise.
            Vec3 feet = ent != null && ent.isAlive() ? ent.getPosition(partial) : w.at();
            VFXHelper.Firing.severingWinds(layers, null, cam, feet, w.radius(),
                    (tick - w.born()) + partial, w.born() * 17L + w.entityId());
        }

        for (Slash s : SLASHES) {
            Entity ent = level.getEntity(s.targetId());
            // A live target is hit at mid-height, so a 2-block-tall mob is slashed 1 block above
            // its feet.
            Vec3 center = ent != null && ent.isAlive()
                    ? ent.getPosition(partial).add(0.0, ent.getBbHeight() * 0.5, 0.0) : s.center();
            float bb = ent != null ? ent.getBbHeight() : 1.8f;
            VFXHelper.Firing.phantasmSlash(layers, null, cam, center, bb, s.dir(), s.style(),
                    (tick - s.born()) + partial, s.born() * 13L + s.targetId());
        }

        for (Line l : LINES) {
            VFXHelper.Firing.phantasmLine(layers, null, cam, l.from(), l.to(),
                    (tick - l.born()) + partial);
        }

        for (Area a : FIELDS) {
            VFXHelper.Firing.phantasmField(layers, null, cam, a.center(), a.radius(), a.style(),
                    (tick - a.born()) + partial, a.life(), time);
        }

        for (Area a : WAVES) {
            // The seed mixes birth time with style, so waves of different styles born on the same
            // tick vary.
            VFXHelper.Firing.phantasmWave(layers, null, cam, a.center(), a.radius(), a.style(),
                    (tick - a.born()) + partial, a.born() * 7L + a.style());
        }

        for (Timed t : AURAS) {
            Entity ent = level.getEntity(t.entityId());
            Vec3 feet = ent != null && ent.isAlive() ? ent.getPosition(partial) : t.at();
            float bb = ent != null ? ent.getBbHeight() : 1.8f;
            VFXHelper.Firing.phantasmAura(layers, null, cam, feet, bb,
                    (tick - t.born()) + partial, t.life(), time);
        }

        // Gates are only drawn while their caster is loaded and alive.
        for (Timed t : GATES) {
            Entity ent = level.getEntity(t.entityId());
            // Unlike the other effects, gates have no fallback position; they vanish while the
            // caster is missing but still expire on schedule.
            if (ent == null || !ent.isAlive()) continue;
            float age = (tick - t.born()) + partial;
            // The gate fades in over 4 ticks and out over its last 6: with life=40, ages 2 and 37
            // both give alpha 0.5.
            float alpha = Math.min(1f, age / 4f) * Math.min(1f, (t.life() - age) / 6f);
            Vec3 look = ent.getViewVector(partial);
            // Style 1 places a larger gate (1.4) at chest height 1.3 blocks ahead; any other style
            // places a 1.1 gate 1.4 blocks ahead of the eyes.
            if (t.style() == 1) {
                Vec3 center = ent.getPosition(partial).add(0.0, ent.getBbHeight() * 0.55, 0.0).add(look.scale(1.3));
                VFXHelper.Firing.phantasmGate(layers, null, cam, center, look, 1.4, alpha, time);
            } else {
                Vec3 center = ent.getEyePosition(partial).add(look.scale(1.4));
                VFXHelper.Firing.phantasmGate(layers, null, cam, center, look, 1.1, alpha, time);
            }
        }

        // All stores were collected into one batch, so the geometry is emitted and flushed once
        // per frame.
        MultiBufferSource.BufferSource buf = VFXHelper.Layers.levelBuffers();
        layers.emit(buf, matrix);
        VFXHelper.Layers.endBatch(buf);
    }
}
