/*
 * Keeps client-side blood technique visuals alive between server packets and draws them each
 * frame. handle() sorts each packet by kind into three collections, each entry stamped with the
 * game time it arrived: a per-caster state (flag bits plus a charge count), one pending nova per
 * caster, and a list of timed one-shot effects. On the AFTER_PARTICLES stage, onRenderLevelStage
 * first prunes expired entries, then draws states around loaded entities, nova droplets and each
 * effect by kind into one VFXHelper.Layers batch. state() exposes a caster's bits to other code
 * using the same timeout.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.BloodTechniqueFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class BloodTechniqueClient {
    /**
     * A state not refreshed within 30 game ticks counts as gone; both state() and the render prune
     * apply this limit.
     */
    private static final long STATE_TIMEOUT = 30L;
    /**
     * Trail samples sit 0.018 of flight progress apart, so eight of them span up to 7 * 0.018 =
     * 0.126 of the flight.
     */
    private static final int TRAIL = 8;

    /**
     * seen is the game time of the last update; shellSince is when bit 2 first appeared, or -1
     * while it is off.
     */
    private record State(int bits, int charges, long seen, long shellSince) {
    }

    /**
     * born is the game time the packet arrived; render ages are now - born plus the partial tick.
     */
    private record Timed(BloodTechniqueFxPacket packet, long born) {
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Keyed by caster entity id, so a newer state packet replaces the older one for that caster.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    /**
     * At most one nova per caster: kind 3 starts or restarts it and kind 4 ends it.
     */
    private static final Map<Integer, Timed> NOVAS = new HashMap<>();
    private static final List<Timed> EFFECTS = new ArrayList<>();

    private BloodTechniqueClient() {
    }

    @Nullable
    private static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /**
     * Returns the caster's bits, or 0 when there is no entry, no level, or the entry is stale; a
     * stale entry is removed as a side effect. Example: seen at 100 and queried at 131 gives 31 >
     * 30, so the entry is dropped and 0 returned. An entry whose seen time lies ahead of the
     * current game time is also treated as stale.
     */
    public static int state(int entityId) {
        var state = STATES.get(entityId);
        var level = level();
        if (state == null || level == null) {
            return 0;
        }
        long now = level.getGameTime();
        if (now - state.seen() > STATE_TIMEOUT || now < state.seen()) {
            STATES.remove(entityId);
            return 0;
        }
        return state.bits();
    }

    public static void handle(BloodTechniqueFxPacket packet) {
        var level = level();
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (packet.kind()) {
            // state update: duration carries the state bits, value the charge count
            case 0 -> {
                int bits = packet.duration();
                int charges = Math.round(packet.value());
                // Both zero means nothing is left to show, so the entry is dropped instead of
                // stored.
                if (bits == 0 && charges == 0) {
                    STATES.remove(packet.casterId());
                    return;
                }
                var old = STATES.get(packet.casterId());
                // bit 2 is the shell; keep its original start time while it stays up
                long shell = (bits & 2) == 0 ? -1L
                        : old != null && old.shellSince() >= 0L ? old.shellSince() : now;
                // seen is refreshed on every update, which restarts the 30-tick timeout. If an
                // update arrives without bit 2, shellSince becomes -1, so a later shell starts its
                // grow again from that update's time.
                STATES.put(packet.casterId(), new State(bits, charges, now, shell));
            }
            case 3 -> NOVAS.put(packet.casterId(), new Timed(packet, now));
            case 4 -> {
                NOVAS.remove(packet.casterId());
                EFFECTS.add(new Timed(packet, now));
            }
            // Each such packet becomes its own entry, so repeats stack; they expire only through
            // life().
            default -> EFFECTS.add(new Timed(packet, now));
        }
    }

    /**
     * Lifetime in ticks for entries in EFFECTS; the prune keeps an entry while its age is at most
     * life + 1. Kinds 2, 6 and 8 scale with the packet duration. Example: kind 8 with duration 40
     * lives 60 ticks and is removed once the age exceeds 61.
     */
    private static float life(BloodTechniqueFxPacket packet) {
        return switch (packet.kind()) {
            case 1 -> 18;
            case 2 -> packet.duration() + 2.0F;
            case 4 -> 10;
            case 5 -> 10;
            case 6 -> packet.duration();
            case 7 -> 30;
            case 8 -> packet.duration() + 20.0F;
            case 9 -> 24;
            default -> 14;
        };
    }

    /**
     * True only for the camera entity in first-person view; used to move the hand point into view,
     * hide the aura and dim the shell.
     */
    private static boolean firstPersonSelf(Minecraft mc, Entity entity) {
        return entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * 60% of the bounding-box height above the interpolated feet position.
     */
    private static Vec3 chest(Entity entity, float partial) {
        return entity.getPosition(partial).add(0, entity.getBbHeight() * 0.6, 0);
    }

    /**
     * Non-players count as right-handed. In first person the point is 0.75 along the look vector,
     * 0.42 to the side and 0.38 down from the eyes, so it stays on screen. side is look × up;
     * looking straight up or down makes that cross product near zero, so it falls back to +X.
     */
    private static Vec3 hand(Minecraft mc, LivingEntity entity, float partial) {
        boolean right = !(entity instanceof Player player) || player.getMainArm() == HumanoidArm.RIGHT;
        if (firstPersonSelf(mc, entity)) {
            Vec3 look = entity.getViewVector(partial);
            Vec3 side = look.cross(UP);
            side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
            return entity.getEyePosition(partial).add(look.scale(0.75)).add(side.scale(right ? 0.42 : -0.42))
                    .add(0, -0.38, 0);
        }
        // In third person, body yaw is interpolated and converted to radians. For yaw 0, fwd is
        // (0,0,1) and side is (-1,0,0), so a right hand sits 0.38 toward -X and 0.18 forward, at
        // 42% of the height.
        float yaw = Mth.lerp(partial, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        return entity.getPosition(partial).add(0, entity.getBbHeight() * 0.42, 0).add(side.scale(right ? 0.38 : -0.38))
                .add(fwd.scale(0.18));
    }

    /**
     * Tilts up toward the disc's right by a bank of sign * 0.35 * cos(2π·progress) radians: a full
     * ±0.35 at progress 0 and 1, and level at 0.25 and 0.75.
     */
    private static Vec3 discNormal(Vec3 forward, int sign, float progress) {
        Vec3 right = BloodTechniqueFxPacket.discRight(forward.normalize());
        double bank = sign * 0.35 * Math.cos(Mth.TWO_PI * progress);
        return UP.scale(Math.cos(bank)).add(right.scale(Math.sin(bank))).normalize();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null) {
            // With no level, all stored data is dropped so nothing carries into the next level.
            STATES.clear();
            NOVAS.clear();
            EFFECTS.clear();
            return;
        }
        long now = level.getGameTime();
        // Entries whose born time lies ahead of the current game time are also removed. Example: a
        // kind 1 effect (life 18) born at 100 survives through tick 119 and is removed at 120.
        EFFECTS.removeIf(effect -> now - effect.born() > life(effect.packet()) + 1 || now < effect.born());
        // A nova lasts exactly its packet duration in ticks.
        NOVAS.values().removeIf(nova -> now - nova.born() > nova.packet().duration() || now < nova.born());
        STATES.values().removeIf(state -> now - state.seen() > STATE_TIMEOUT || now < state.seen());
        if (EFFECTS.isEmpty() && NOVAS.isEmpty() && STATES.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Translating by minus the camera position lets the helpers take world coordinates.
        var world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        var layers = new VFXHelper.Layers();

        // Unloaded, non-living or invisible casters are skipped this frame, but their entry stays
        // until it times out.
        for (var entry : STATES.entrySet()) {
            var entity = level.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity living) || entity.isInvisible()) {
                continue;
            }
            var state = entry.getValue();
            float t = entity.tickCount + partial;
            boolean self = firstPersonSelf(mc, entity);
            if (state.charges() > 0) {
                // Charge orbs orbit the hand point, one per charge, in first person too.
                VFXHelper.Firing.bloodTechOrbs(layers, null, cam, hand(mc, living, partial), t, state.charges(), 1.0F);
            }
            // bit 1: aura
            if ((state.bits() & 1) != 0 && !self) {
                VFXHelper.Firing.bloodTechAura(layers, null, cam, entity.getPosition(partial), entity.getBbHeight(), t,
                        1.0F, entity.getId());
            }
            // bit 2: shell, bit 4: charged shell
            if ((state.bits() & 2) != 0 && state.shellSince() >= 0L) {
                // grow counts ticks since the shell appeared, divided by 6 and not clamped here: 3
                // ticks in gives 0.5. Your own shell is drawn at 0.3 alpha instead of 0.88, and
                // the final flag is off.
                float grow = (now - state.shellSince() + partial) / 6.0F;
                float charged = (state.bits() & 4) != 0 ? 1.0F : 0.0F;
                VFXHelper.Firing.bloodTechShell(layers, null, cam, entity.getPosition(partial), entity.getBbHeight(),
                        entity.getBbWidth(), t, self ? 0.3F : 0.88F, grow, charged, !self);
            }
        }

        for (var nova : NOVAS.values()) {
            var p = nova.packet();
            float age = now - nova.born() + partial;
            // A negative targetId is clamped to 0 before being passed to novaPoints.
            var points = BloodTechniqueFxPacket.novaPoints(p.start(), p.value(), Math.max(0, p.targetId()), p.seed());
            // tension ramps from 0 to 1 over duration - 40 ticks, with at least 1 tick. Example:
            // duration 100 gives a fuse of 60, so at age 30 tension is 0.5; with duration 30 the
            // fuse is 1 tick.
            float fuse = Math.max(1.0F, p.duration() - 40.0F);
            float tension = Mth.clamp(age / fuse, 0.0F, 1.0F);
            float grow = VFXHelper.MathHelper.easeOutCubic(Mth.clamp(age / 6.0F, 0.0F, 1.0F));
            for (int i = 0; i < points.length; ++i) {
                // Droplets move from the start point out to their nova points, eased over the
                // first 6 ticks.
                Vec3 at = p.start().add(points[i].subtract(p.start()).scale(grow));
                VFXHelper.Firing.bloodTechDroplet(layers, null, cam, at, age, 1.0F, tension, p.seed() * 31L + i);
            }
        }

        for (var fx : EFFECTS) {
            var p = fx.packet();
            float age = now - fx.born() + partial;
            switch (p.kind()) {
                case 5 -> {
                    Vec3 end = p.end();
                    var target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
                    if (target != null && target.isAlive()) {
                        // Follows a live target: the current box centre is shifted by the
                        // interpolation offset, so the jet end stays smooth between ticks.
                        end = target.getBoundingBox().getCenter()
                                .add(target.getPosition(partial).subtract(target.position()));
                    }
                    VFXHelper.Firing.bloodTechJet(layers, null, cam, p.start(), end, age, p.seed());
                }
                case 1 ->
                        VFXHelper.Firing.bloodBurst(layers, null, cam, p.start(), age, p.value(), p.seed());
                case 7 ->
                        VFXHelper.Firing.bloodTechImpact(layers, null, cam, p.start(), age, p.value(), p.seed());
                case 8 ->
                        VFXHelper.Firing.bloodTechPool(layers, null, cam, p.start(), age, p.duration(), p.value(),
                                p.seed());
                case 6 ->
                        VFXHelper.Firing.bloodTechMeteorFall(layers, null, cam, p.start(), p.end(), age,
                                Math.max(1, p.duration()), p.value(), p.seed());
                // Drawn at the caster's chest while the caster is loaded, otherwise at the packet
                // start; targetId > 0 is passed on as a flag.
                case 9 -> {
                    var caster = level.getEntity(p.casterId());
                    Vec3 at = caster != null ? chest(caster, partial) : p.start();
                    VFXHelper.Firing.bloodTechShock(layers, null, cam, at, age, p.value(), p.targetId() > 0, p.seed());
                }
                case 10 -> {
                    var caster = level.getEntity(p.casterId());
                    Vec3 at = caster != null ? chest(caster, partial) : p.start();
                    VFXHelper.Firing.bloodTechAbsorb(layers, null, cam, at, age, 1.2F * p.value(), p.seed());
                }
                case 11 -> {
                    var caster = level.getEntity(p.casterId());
                    // Uses the hand point with a fixed 0.8 instead of the packet value.
                    Vec3 at = caster instanceof LivingEntity living ? hand(mc, living, partial) : p.start();
                    VFXHelper.Firing.bloodTechAbsorb(layers, null, cam, at, age, 0.8F, p.seed());
                }
                case 2 -> renderDisc(level, layers, cam, p, age, partial);
                case 4 -> {
                    // Uses the same arguments as the nova loop, so the pops land where the fully
                    // grown droplets sat.
                    Vec3[] points = BloodTechniqueFxPacket.novaPoints(p.start(), p.value(), Math.max(0, p.targetId()),
                            p.seed());
                    for (int i = 0; i < points.length; ++i) {
                        VFXHelper.Firing.bloodTechNovaPop(layers, null, cam, points[i], age, p.seed() * 13L + i);
                    }
                }
                // Kinds 0 and 3 never reach this list; any other unlisted kind draws nothing and
                // expires after the default 14 ticks.
                default -> {
                }
            }
        }

        var buffers = mc.renderBuffers().bufferSource();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    /**
     * The disc's path comes from discPoint: the packet's end vector carries both the direction
     * and, as its length, the width. The sign of targetId picks the side, and s = age / flight is
     * the progress from 0 to 1. Nothing is drawn once age passes flight.
     */
    private static void renderDisc(ClientLevel level, VFXHelper.Layers layers, Vec3 cam, BloodTechniqueFxPacket p,
            float age, float partial) {
        float flight = Math.max(1, p.duration());
        if (age > flight) {
            return;
        }
        var caster = level.getEntity(p.casterId());
        // The return point follows the caster's chest each frame while the caster is loaded.
        Vec3 home = caster != null ? chest(caster, partial) : p.start();
        double width = p.end().length();
        Vec3 forward = width < 1.0E-4 ? new Vec3(0, 0, 1) : p.end().scale(1.0 / width);
        int sign = p.targetId() >= 0 ? 1 : -1;
        float s = age / flight;
        Vec3 pos = BloodTechniqueFxPacket.discPoint(p.start(), home, forward, sign, p.value(), width, s);
        // Sampling 0.02 further along gives the direction of travel. At s = 1 both samples match,
        // so forward is used instead.
        Vec3 ahead = BloodTechniqueFxPacket.discPoint(p.start(), home, forward, sign, p.value(), width,
                Math.min(1.0F, s + 0.02F));
        Vec3 travel = ahead.subtract(pos);
        if (travel.lengthSqr() < 1.0E-8) {
            travel = forward;
        }
        // Fades in over 2 ticks and out over the last 3. Example: with flight 20, alpha is 0.5 at
        // age 1 and 0 at age 20.
        float alpha = Mth.clamp(age / 2.0F, 0.0F, 1.0F)
                * (1.0F - VFXHelper.MathHelper.smoothstep(flight - 3.0F, flight, age));
        Vec3[] trail = new Vec3[TRAIL];
        for (int i = 0; i < TRAIL; ++i) {
            // i = 0 sits 0.126 behind and i = 7 is at the disc itself. Clamping at 0 bunches early
            // samples at the start.
            float back = Math.max(0.0F, s - (TRAIL - 1 - i) * 0.018F);
            trail[i] = BloodTechniqueFxPacket.discPoint(p.start(), home, forward, sign, p.value(), width, back);
        }
        VFXHelper.Firing.bloodTechTrail(layers, null, cam, trail, 0.45F, alpha);
        VFXHelper.Firing.bloodTechDisc(layers, null, cam, pos, travel, discNormal(forward, sign, s), age, 0.62,
                alpha);
    }
}
