/*
 * Steel magic packets enter through handle, which stamps each with the current game tick and files
 * it by kind: caster state, held club, god sweep, spike missile, or one-shot effect. The
 * render-stage handler prunes whatever has outlived its lifetime, then draws effects, spikes,
 * sweeps and the first-person club into a single layer batch. The player model pose hook reads the
 * same maps through state, godGrow, clubAge and swingAge to bend the main arm. All storage is
 * static, keyed by caster entity id, and wiped whenever the client has no level.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Steel magic's client FX, all driven by {@link SteelMagicFxPacket}: per-caster
 * state (used for the arm pose), the held club, god sweeps, spike missiles, and
 * one-shot effects (roar, thorn field, falling sword, eat, rain sigil, iron
 * logs, impact).
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SteelMagicClient {

    /**
     * Club lifetime in ticks: clubAge reports -1 past it, clubExtend retracts over its last six
     * ticks, and pruning keeps entries one tick longer so the final partial frame still draws.
     */
    public static final int CLUB_TICKS = 14;
    /** ticks for the god form to fully grow */
    public static final float GOD_GROW_TICKS = 60.0f;

    /**
     * A state entry not refreshed by a packet within this many ticks is treated as absent and
     * removed by state().
     */
    private static final long STATE_TIMEOUT = 30;

    /**
     * bits come from the packet's duration field; seen is the tick of the latest state packet;
     * godSince and hotSince hold the tick bit 8 or bit 4 first turned on, or -1 while that bit is
     * clear.
     */
    private record State(int bits, long seen, long godSince, long hotSince) {}

    /**
     * Pairs a packet with its arrival tick; every age below is game time minus born plus the
     * partial tick.
     */
    public record Timed(SteelMagicFxPacket packet, long born) {}

    /**
     * A caster keeps at most one state, club and swing, so a newer packet replaces the older one;
     * effects and spikes pile up in lists until pruned.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static final Map<Integer, Timed> CLUBS = new HashMap<>();
    private static final Map<Integer, Timed> SWINGS = new HashMap<>();
    private static final List<Timed> EFFECTS = new ArrayList<>();
    private static final List<SpikeFx> SPIKES = new ArrayList<>();

    private SteelMagicClient() {}

    @Nullable
    private static ClientLevel level() { return Minecraft.getInstance().level; }

    /**
     * Returns 0 when there is no entry, no level, the entry is stale, or game time has gone
     * backwards past its seen tick; the last two cases also delete the entry.
     */
    public static int state(int entityId) {
        State s = STATES.get(entityId);
        ClientLevel level = level();
        if (s == null || level == null) return 0;
        long now = level.getGameTime();
        if (now - s.seen() > STATE_TIMEOUT || now < s.seen()) {
            STATES.remove(entityId);
            return 0;
        }
        return s.bits();
    }

    /**
     * Growth fraction since the god bit turned on; for example godSince 100, now 130, partial 0.5
     * gives 30.5 / 60 ≈ 0.51.
     */
    public static float godGrow(int entityId, float partial) {
        State s = STATES.get(entityId);
        ClientLevel level = level();
        if (s == null || level == null || s.godSince() < 0) return 0.0f;
        return Mth.clamp((level.getGameTime() - s.godSince() + partial) / GOD_GROW_TICKS, 0f, 1f);
    }

    /**
     * Same ramp over 6 ticks for the hot bit, so three ticks after it turns on the heat is 0.5.
     */
    public static float heat(int entityId, float partial) {
        State s = STATES.get(entityId);
        ClientLevel level = level();
        if (s == null || level == null || s.hotSince() < 0) return 0.0f;
        return Mth.clamp((level.getGameTime() - s.hotSince() + partial) / 6.0f, 0f, 1f);
    }

    /**
     * Example: born 200, now 210, partial 0.4 gives 10.4; at more than 14 the club counts as gone
     * and -1 is returned.
     */
    public static float clubAge(int entityId, float partial) {
        Timed t = CLUBS.get(entityId);
        ClientLevel level = level();
        if (t == null || level == null) return -1.0f;
        float a = level.getGameTime() - t.born() + partial;
        return a > CLUB_TICKS ? -1.0f : a;
    }

    @Nullable
    public static Timed club(int entityId) { return CLUBS.get(entityId); }

    /**
     * Eases from 0 to 1 over the first 3 ticks, holds until tick 8, then smoothsteps down to 0 at
     * CLUB_TICKS; at age 11 that is 1 - 0.5 = 0.5.
     */
    public static float clubExtend(float age) {
        if (age < 0) return 0.0f;
        if (age < 3.0f) return VFXHelper.MathHelper.easeOutCubic(age / 3.0f);
        if (age < 8.0f) return 1.0f;
        return 1.0f - VFXHelper.MathHelper.smoothstep(8.0f, CLUB_TICKS, age);
    }

    /**
     * A swing stays active through its duration plus 10 ticks of easing back, after which -1 is
     * returned.
     */
    public static float swingAge(int entityId, float partial) {
        Timed t = SWINGS.get(entityId);
        ClientLevel level = level();
        if (t == null || level == null) return -1.0f;
        float a = level.getGameTime() - t.born() + partial;
        return a > t.packet().duration() + 10 ? -1.0f : a;
    }

    /**
     * Packets arriving while no level is loaded are dropped.
     */
    public static void handle(SteelMagicFxPacket packet) {
        ClientLevel level = level();
        if (level == null) return;
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 0 -> { // state
                // State packets carry their bit set in the duration field; a value of 0 removes
                // the caster's state.
                int bits = packet.duration();
                if (bits == 0) {
                    STATES.remove(packet.casterId());
                    return;
                }
                State old = STATES.get(packet.casterId());
                // Keeping the earlier start tick while the bit stays set stops godGrow and heat
                // from restarting on every refresh; once the bit clears, the next set starts from
                // the current tick again.
                long god = (bits & 8) == 0 ? -1 : (old != null && old.godSince() >= 0 ? old.godSince() : now);
                long hot = (bits & 4) == 0 ? -1 : (old != null && old.hotSince() >= 0 ? old.hotSince() : now);
                STATES.put(packet.casterId(), new State(bits, now, god, hot));
            }
            case 2 -> // club
                    CLUBS.put(packet.casterId(), new Timed(packet, now));
            case 3 -> // swing
                    SWINGS.put(packet.casterId(), new Timed(packet, now));
            case 5 -> // spike
                    SPIKES.add(new SpikeFx(packet, now));
            default -> EFFECTS.add(new Timed(packet, now));
        }
    }

    /**
     * Lifetime in ticks for each one-shot kind; iron logs add end.y as a further span, and pruning
     * allows one extra tick beyond this.
     */
    private static float life(SteelMagicFxPacket p) {
        return switch (p.kind()) {
            case 9, 1 -> p.duration() + 12; // rain sigil, steel roar
            case 8 -> 14; // eat
            case 7 -> p.duration() + 36; // falling sword
            case 6 -> p.duration() + 12; // thorn field
            case 10 -> (float) p.duration() + (float) p.end().y + 10; // iron logs
            default -> 16;
        };
    }

    /**
     * offset is captured the first frame after impact that the target is seen alive, then reused
     * so the spike rides along with the target.
     */
    private static final class SpikeFx {
        final SteelMagicFxPacket packet;
        final long born;
        @Nullable Vec3 offset;

        SpikeFx(SteelMagicFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
        }
    }

    /**
     * Only players are posed, and only one rule applies per call: an active sweep wins over a held
     * club, which wins over god mode or the held pose from the state bits.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (!(entity instanceof Player player)) return;
        if (STATES.isEmpty() && CLUBS.isEmpty() && SWINGS.isEmpty()) return; // fast bail
        // ageInTicks includes the partial tick, so its fraction is used as the partial.
        float partial = Mth.frac(ageInTicks);
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.rightArm : model.leftArm;

        // Iron-god sweep: arm raised forward and raked across the body over the
        // swing's duration, easing back over the following 10 ticks.
        float swing = swingAge(player.getId(), partial);
        if (swing >= 0) {
            Timed s = SWINGS.get(player.getId());
            float duration = Math.max(1.0f, s.packet().duration());
            // For sweeps, targetId carries the arc width in degrees, clamped to 1–360 and halved
            // into radians; 120 gives about 1.047, so the yaw runs from +1.047 to -1.047 as k goes
            // from 0 to 1, clamped to ±1.4.
            float half = Mth.clamp(s.packet().targetId(), 1.0f, 360.0f) * Mth.DEG_TO_RAD * 0.5f;
            float k = VFXHelper.MathHelper.easeOutCubic(Mth.clamp(swing / duration, 0f, 1f));
            // out stays 1 during the swing and falls to 0 over the 10 ticks after it, blending the
            // arm back to its vanilla pose.
            float out = 1.0f - VFXHelper.MathHelper.smoothstep(duration, duration + 10.0f, swing);
            arm.xRot = Mth.lerp(out, arm.xRot, -Mth.HALF_PI);
            // yaw rakes across the body
            arm.yRot = Mth.lerp(out, arm.yRot, Mth.clamp(half - 2.0f * half * k, -1.4f, 1.4f));
            return;
        }

        float club = clubAge(player.getId(), partial);
        if (club >= 0) {
            // Blends in over the first 2 ticks and out over ticks 10–14, so the arm follows the
            // head's pitch and yaw only while the club is out.
            float out = Math.min(1.0f, club / 2.0f)
                    * (1.0f - VFXHelper.MathHelper.smoothstep(CLUB_TICKS - 4.0f, CLUB_TICKS, club));
            arm.xRot = Mth.lerp(out, arm.xRot, -Mth.HALF_PI + model.head.xRot);
            arm.yRot = Mth.lerp(out, arm.yRot, model.head.yRot);
            return;
        }
        int bits = state(player.getId());
        if ((bits & 8) != 0) {
            // god mode: arm raised high, eased in as the god form grows
            float out = Math.min(1.0f, godGrow(player.getId(), partial) * 4.0f);
            arm.xRot = Mth.lerp(out, arm.xRot, -2.7f);
            arm.yRot = Mth.lerp(out, arm.yRot, right ? -0.2f : 0.2f);
            arm.zRot = Mth.lerp(out, arm.zRot, right ? 0.15f : -0.15f);
        } else if ((bits & 1) != 0 && model.attackTime <= 0.0f) {
            // held: arm forward-cocked so the third-person iron glaive points
            // out ahead instead of hanging straight down; attack swings stay vanilla
            arm.xRot = arm.xRot * 0.4f - 0.55f;
            arm.yRot = right ? -0.1f : 0.1f;
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the after-particles stage draws, so each effect renders once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, every map is cleared so entries from a previous world cannot survive into
        // the next.
        if (level == null) {
            STATES.clear();
            CLUBS.clear();
            SWINGS.clear();
            EFFECTS.clear();
            SPIKES.clear();
            return;
        }
        long now = level.getGameTime();
        // Each prune allows one tick past the lifetime so the last partial-tick frame is still
        // drawn.
        CLUBS.values().removeIf(c -> now - c.born() > CLUB_TICKS + 1);
        SWINGS.values().removeIf(s -> now - s.born() > s.packet().duration() + 11);
        EFFECTS.removeIf(e -> now - e.born() > life(e.packet()) + 1);
        // spikes live through their flight plus the hold and fade-out
        SPIKES.removeIf(s -> now - s.born > s.packet.duration() + s.packet.value() + 10.0f + 1.0f);

        // States are not checked here because they only affect pose and are never drawn in this
        // pass.
        if (EFFECTS.isEmpty() && SPIKES.isEmpty() && SWINGS.isEmpty() && CLUBS.isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Vertices are built in world coordinates; this matrix moves them into camera-relative
        // space.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        for (Timed fx : EFFECTS) {
            var p = fx.packet();
            float age = (now - fx.born()) + partial;
            switch (p.kind()) {
                case 1 -> { // steel roar
                    // tracked: the facing follows the caster's live look
                    Entity caster = level.getEntity(p.casterId());
                    if (caster != null) {
                        Vec3 dir = caster.getViewVector(partial);
                        Vec3 mouth = caster.getEyePosition(partial).add(dir.scale(0.45)).add(0, -0.12, 0);
                        // When the caster is not loaded the roar is skipped entirely, unlike the
                        // eat effect, which falls back to packet data.
                        VFXHelper.Firing.steelRoar(layers, null, cam, mouth, dir, age, p.duration(), p.value(), (float) p.end().x, p.seed());
                    }
                }
                case 9 -> // rain sigil
                        VFXHelper.Firing.steelRainSigil(layers, null, cam, p.start(), age, p.duration(), p.value(), p.seed());
                case 10 -> // iron logs
                        VFXHelper.Firing.ironDemonLogs(layers, null, cam, p.start(), p.end(), age, p.duration(), (float) p.end().y, p.value(), p.targetId(), p.seed());
                case 7 -> // falling sword
                        VFXHelper.Firing.steelFallingSword(layers, null, cam, p.start(), age, Math.max(1, p.duration()), p.seed());
                case 6 -> // thorn field
                        VFXHelper.Firing.steelThornField(layers, null, cam, p.start(), age, p.duration(), p.value(), p.seed());
                case 8 -> { // eat
                    // tracked: rides the caster's eyes and look while loaded,
                    // otherwise the packet's start and direction
                    Entity caster = level.getEntity(p.casterId());
                    // Packet start and end serve as mouth and direction when the caster is not
                    // loaded.
                    Vec3 mouth = p.start();
                    Vec3 dir = p.end();
                    if (caster != null) {
                        dir = caster.getViewVector(partial);
                        mouth = caster.getEyePosition(partial).add(dir.scale(0.35)).add(0, -0.15, 0);
                    }
                    VFXHelper.Firing.steelEat(layers, null, cam, mouth, dir, age, p.value(), p.seed());
                }
                default ->
                        VFXHelper.Firing.steelImpact(layers, null, cam, p.start(), age, p.value(), p.duration(), p.seed());
            }
        }

        for (SpikeFx s : SPIKES) {
            var p = s.packet;
            float age = (now - s.born) + partial;
            // Clamping to at least 1 avoids dividing by zero for spikes with no flight time.
            float duration = Math.max(1, p.duration());
            if (age < duration) {
                // flight: from start to end
                VFXHelper.Firing.steelSpikeFlight(layers, null, cam, p.start(), p.end(), age / duration, 1.0f);
            } else {
                // stay: held at the impact point, fading out after value ticks
                float dip = age - duration;
                // The spike stays fully visible for value ticks after impact, then fades over 10;
                // with value 20 alpha is 1 until dip 20 and 0 at dip 30.
                float alpha = 1.0f - VFXHelper.MathHelper.smoothstep(p.value(), p.value() + 10.0f, dip);
                Vec3 impact = p.end();
                Vec3 dir = p.end().subtract(p.start());
                // With start and end at the same point there is no direction to aim the spike, so
                // it is not drawn.
                if (dir.lengthSqr() < 1.0E-6) continue;
                dir = dir.normalize();
                Vec3 tip = impact.add(dir.scale(0.3)); // pushed slightly past the impact point
                // While the target lives, the spike keeps its impact offset from
                // the target's position so it moves along with it.
                Entity target = p.targetId() >= 0
                        ? level.getEntity(p.targetId()) : null;
                // Spikes whose targetId is negative never enter this branch and stay fixed at the
                // impact tip.
                if (target != null && target.isAlive()) {
                    Vec3 pos = target.getPosition(partial);
                    if (s.offset == null) s.offset = tip.subtract(pos);
                    tip = pos.add(s.offset);
                } else if (p.targetId() >= 0) {
                    continue; // target gone — nothing left to hang it in
                }
                VFXHelper.Firing.steelSpike(layers, null, tip, dir, 0.75, alpha);
            }
        }

        // Iron-god sweep arcs, centered on the caster's body while loaded,
        // otherwise on the packet's start.
        for (var sw : SWINGS.entrySet()) {
            var p = sw.getValue().packet();
            float age = (now - sw.getValue().born()) + partial;
            // The map key is the caster id, because sweep packets are stored per caster.
            Entity caster = level.getEntity(sw.getKey());
            Vec3 center = caster != null
                    ? caster.getPosition(partial).add(0, caster.getBbHeight() * 0.5, 0)
                    : p.start();
            VFXHelper.Firing.steelGodSweep(layers, null, cam, center, p.end(), age, p.duration(), p.value(), p.targetId(), p.seed());
        }

        // held club, drawn from the viewer's eyes in first person only
        Entity viewer = mc.getCameraEntity();
        // In third person the club is not drawn by this pass.
        if (viewer != null && mc.options.getCameraType().isFirstPerson()) {
            float club = clubAge(viewer.getId(), partial);
            Timed clubPacket = CLUBS.get(viewer.getId());
            if (club >= 0 && clubPacket != null) {
                Vec3 look = viewer.getViewVector(partial);
                // hand sits out at the SIDE of vision: cross with world-up for
                // the local right axis (degenerate only staring straight up/down)
                Vec3 right = look.cross(new Vec3(0, 1, 0));
                // When looking straight up or down the cross product nearly vanishes, so world X
                // is used as the right axis.
                right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
                Vec3 from = viewer.getEyePosition(partial)
                        .add(look.scale(0.35)).add(right.scale(0.38)).add(0, -0.32, 0);
                // Pillar length is the packet's value scaled by the current extend fraction, so it
                // grows, holds and retracts with clubExtend.
                VFXHelper.Firing.steelPillar(layers, null, from, look, new Vec3(0, 1, 0),
                        clubPacket.packet().value() * clubExtend(club), 1.0f,
                        new Vec3(0.3, 0.8, 0.4).normalize());
            }
        }

        // All layers go out in one emit, then the batch is ended so they render this frame.
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        layers.emit(bufferSource, world);
        VFXHelper.Layers.endBatch(bufferSource);
    }
}
