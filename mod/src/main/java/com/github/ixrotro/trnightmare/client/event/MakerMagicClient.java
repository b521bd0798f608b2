package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.maker.MakerForms;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.MakerMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side playback of Maker Magic effects, fed by {@link MakerMagicFxPacket}s.
 *
 * <ul>
 *   <li><b>One-shot effects</b> — a timed animation per kind, dropped once its life runs out.</li>
 *   <li><b>Shields</b> (kind 2) — a dome in front of the caster's eyes while the burst lives.</li>
 *   <li><b>Placed cannon</b> (kind 5) — a cannon held in front of the caster, recoiling after
 *       each shot (kind 6).</li>
 *   <li><b>Held blades</b> (kind 13), <b>hooks</b> (kind 14) and <b>halos</b> (kind 15) — kept
 *       per caster until their duration ends or a zero duration clears them.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class MakerMagicClient {
    private MakerMagicClient() {
    }

    @Nullable
    private static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /**
     * Pairs a packet with the game tick it arrived on; every age is computed as now - born plus
     * the partial tick.
     */
    private record Timed(MakerMagicFxPacket packet, long born) {
    }

    /**
     * until is an absolute game tick. born survives refreshes so the appear animation does not
     * replay. shots holds the packet's targetId. lastShot is the tick of the latest kind 6 packet.
     */
    private record CannonState(int element, long born, long until, int shots, long lastShot) {
    }

    /**
     * Recoil runs from full at the shot to none after this many ticks.
     */
    private static final float RECOIL_TICKS = 7f;

    private static final List<Timed> EFFECTS = new ArrayList<>();
    private static final Map<Integer, Timed> SHIELDS = new HashMap<>();
    private static final Map<Integer, CannonState> CANNONS = new HashMap<>();
    private static final Map<Integer, Timed> HELD = new HashMap<>();
    private static final Map<Integer, Timed> HALOS = new HashMap<>();
    private static final Map<Integer, Timed> HOOKS = new HashMap<>();

    /**
     * Packets that arrive with no level loaded are dropped. Kinds 2, 5, 13, 14 and 15 keep one
     * entry per caster, so a newer packet replaces the older one. Everything else is appended, so
     * several one-shots from one caster can overlap.
     */
    public static void handle(MakerMagicFxPacket p) {
        ClientLevel level = level();
        if (level == null) return;
        long now = level.getGameTime();
        switch (p.kind()) {
            case 2 -> SHIELDS.put(p.casterId(), new Timed(p, now));
            case 5 -> {
                // A duration of zero or less removes the cannon instead of placing one.
                if (p.duration() <= 0) CANNONS.remove(p.casterId());
                else {
                    // A refresh keeps born and lastShot so an ongoing appear or recoil is not
                    // restarted. The "far past" value is half of Long.MIN_VALUE, so now - lastShot
                    // cannot overflow as it would with Long.MIN_VALUE itself.
                    CannonState old = CANNONS.get(p.casterId());
                    // A fresh cannon starts far in the past since its last shot, so no recoil shows.
                    CANNONS.put(p.casterId(), new CannonState(p.element(),
                            old != null ? old.born() : now, now + p.duration(),
                            p.targetId(), old != null ? old.lastShot() : -4611686018427387904L));
                }
            }
            case 6 -> {
                EFFECTS.add(new Timed(p, now));
                CannonState old = CANNONS.get(p.casterId());
                // A shot only marks recoil on a cannon that already exists. Without one, just the
                // one-shot effect plays.
                if (old != null) CANNONS.put(p.casterId(), new CannonState(old.element(),
                        old.born(), old.until(), old.shots(), now));
            }
            case 13 -> {
                if (p.duration() <= 0) HELD.remove(p.casterId());
                else HELD.put(p.casterId(), new Timed(p, now));
            }
            case 15 -> {
                if (p.duration() <= 0) HALOS.remove(p.casterId());
                else HALOS.put(p.casterId(), new Timed(p, now));
            }
            case 14 -> {
                if (p.duration() <= 0) HOOKS.remove(p.casterId());
                else HOOKS.put(p.casterId(), new Timed(p, now));
            }
            default -> EFFECTS.add(new Timed(p, now));
        }
    }

    /** How many ticks a one-shot effect of this packet's kind stays alive. */
    private static float life(MakerMagicFxPacket p) {
        // Ticks are counted from arrival. For example, kind 9 with duration 5 lives max(5, 12) + 1
        // = 13 ticks so the bow fade can finish. Kind 6 with duration 0 lives 7. Unlisted kinds
        // get 18.
        return switch (p.kind()) {
            case 0 -> p.duration() + 1f;
            case 11 -> p.duration() + 12f;
            case 4 -> p.duration() + 12f;
            case 3 -> p.duration() + 26f + 10f;
            case 10 -> p.duration() + 10f;
            case 7 -> 26f;
            case 6 -> Math.max(p.duration(), 6f) + 1f;
            case 12 -> p.duration() + 26f;
            case 8 -> p.duration() + 1f;
            case 9 -> Math.max(p.duration(), 12f) + 1f;
            default -> 18f;
        };
    }

    /** True while {@code entityId} has a placed cannon that has not yet expired. */
    public static boolean holdingCannon(int entityId) {
        // until is inclusive here; pruning keeps the entry one tick longer so the fade-out reaches
        // zero.
        CannonState s = CANNONS.get(entityId);
        ClientLevel level = level();
        return s != null && level != null && level.getGameTime() <= s.until();
    }

    /**
     * Poses both arms to hold the placed cannon: raised forward and following the head's
     * yaw and pitch, the left arm angled across to support the barrel.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // The isEmpty test skips the map lookup and level access for every entity when no cannon
        // exists.
        if (CANNONS.isEmpty() || !holdingCannon(entity.getId())) return;
        // The arms rotate with the head (yaw + pitch).
        float pitch = model.head.xRot, yaw = model.head.yRot;
        // -HALF_PI raises the arm straight forward; adding the head pitch tilts it with the gaze.
        model.rightArm.xRot = -Mth.HALF_PI + pitch;
        model.rightArm.yRot = yaw - 0.25f;
        model.rightArm.zRot = 0f;
        model.leftArm.xRot = -Mth.HALF_PI + pitch - 0.1f; // hand out near the barrel
        model.leftArm.yRot = yaw + 0.45f;                 // braced across the body
        model.leftArm.zRot = 0f;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing at one stage only keeps each effect from being emitted more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level nothing can be drawn. These lists are emptied so entries timed against a
        // previous level's clock do not linger.
        if (level == null) {
            EFFECTS.clear();
            SHIELDS.clear();
            CANNONS.clear();
            HELD.clear();
            HALOS.clear();
            HOOKS.clear();
            return;
        }

        long now = level.getGameTime();
        // Each store is pruned one tick past its visible end. For example, a shield with duration
        // 20 born at tick 100 is kept while now - 100 <= 29 and removed at tick 130. Entries born
        // after now were timed against a previous world's clock and go too.
        EFFECTS.removeIf(e -> now < e.born() || now - e.born() > life(e.packet()) + 1f);
        SHIELDS.values().removeIf(s -> now < s.born()
                || now - s.born() > s.packet().duration() + 8f + 1f);
        CANNONS.values().removeIf(c -> now < c.born() || now > c.until() + 1L);
        HELD.values().removeIf(h -> now < h.born() || now - h.born() > h.packet().duration() + 1L);
        HALOS.values().removeIf(h -> now < h.born() || now - h.born() > h.packet().duration() + 1L);
        HOOKS.values().removeIf(h -> now < h.born() || now - h.born() > h.packet().duration() + 1L);
        // Skips the camera, matrix and buffer setup when nothing is alive.
        if (EFFECTS.isEmpty() && SHIELDS.isEmpty() && CANNONS.isEmpty() && HELD.isEmpty()
                && HALOS.isEmpty() && HOOKS.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Effects are built in world coordinates; this shifts them to camera-relative space for
        // the whole frame.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        Entity viewer = mc.getCameraEntity();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();

        // ------------------------------------------------------------------
        // One-shot effects.
        // ------------------------------------------------------------------
        for (Timed e : EFFECTS) {
            MakerMagicFxPacket p = e.packet();
            // Adding the partial tick gives ages that change smoothly between game ticks.
            float age = (now - e.born()) + partial;
            switch (p.kind()) {
                case 0 -> {
                    // The floor of 1 keeps age / dur finite. The lance stops drawing on arrival,
                    // though the entry lasts until its life ends.
                    float dur = Math.max(1, p.duration());
                    if (age <= dur) {
                        VFXHelper.Firing.makeLanceFlight(layers, world, cam, p.element(), p.start(), p.end(),
                                age / dur, age, p.seed());
                    }
                }
                case 3 -> VFXHelper.Firing.makeHammer(layers, world, cam, p.element(), p.start(), p.end(),
                        age, Math.max(1, p.duration()), p.value(), p.seed());
                case 10 -> VFXHelper.Firing.MakeArsenal.makePrison(layers, world, cam, p.element(), p.start(),
                        p.end().x, p.end().y, age, p.duration());
                case 8 -> {
                    // The plate flies out from start toward end, then returns to just below the
                    // owner's eyes; the packet value carries the size.
                    Entity owner = level.getEntity(p.casterId());
                    // If the owner is not loaded, the plate returns to its start point instead.
                    Vec3 home = owner != null ? owner.getEyePosition(partial).add(0, -0.3, 0) : p.start();
                    // The outbound leg takes half the duration, at least 1 tick. Duration 20 gives
                    // 10.
                    int out = Math.max(1, p.duration() / 2);
                    Vec3 at = MakerForms.saucerAt(p.start(), p.end(), home, out, age);
                    Vec3 dir = p.end().subtract(p.start());
                    // (dir x up) x dir is up with its component along dir removed, so the plate
                    // faces across its flight. A zero or vertical dir makes this vanish, hence the
                    // fallbacks to straight up.
                    Vec3 axis = dir.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0)
                            : dir.normalize().cross(new Vec3(0, 1, 0)).cross(dir.normalize());
                    // The size is floored at 0.4 so a zero or small value still shows a plate.
                    VFXHelper.Firing.MakeArsenal.makeSaucer(layers, world, cam, p.element(), at,
                            axis.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : axis,
                            age, Math.max(0.4f, p.value()), 1f);
                }
                case 9 -> {
                    // The bow shows for the first ticks, fading out; the arrow flies from start
                    // to end over the packet's duration.
                    Vec3 dir = p.end().subtract(p.start());
                    float flight = Math.max(1, p.duration());
                    // The bow is fully visible until tick 7 and gone by tick 12, which matches the
                    // 12-tick floor in life.
                    if (age <= 12f) {
                        float fade = 1f - VFXHelper.MathHelper.smoothstep(7f, 12f, age);
                        VFXHelper.Firing.MakeArsenal.makeBow(layers, world, cam, p.element(), p.start(), dir, 0f,
                                fade, age);
                    }
                    if (age <= flight) {
                        VFXHelper.Firing.MakeArsenal.makeArrowFlight(layers, world, cam, p.element(), p.start(),
                                p.end(), age / flight, age);
                    }
                }
                case 11 -> VFXHelper.Firing.MakeArsenal.makeRampart(layers, world, cam, p.element(), p.start(),
                        p.end(), p.value(), age, p.duration(), p.seed());
                case 7 -> VFXHelper.Firing.moldShatter(layers, world, cam, p.element(), p.start(), p.targetId(),
                        (float) p.end().x, (float) p.end().y, age, p.value(), p.seed());
                case 6 -> VFXHelper.Firing.makeCannonShot(layers, world, cam, p.element(), p.start(), p.end(),
                        age, Math.max(1, p.duration()), p.value(), p.seed());
                case 12 -> VFXHelper.Firing.MakeArsenal.makeGeyser(layers, world, cam, p.element(), p.start(), age,
                        Math.max(1, p.duration()), p.value(), p.seed());
                case 4 -> VFXHelper.Firing.makeFloor(layers, world, cam, p.element(), level, p.start(), age,
                        p.duration(), p.value(), p.seed());
                default -> VFXHelper.Firing.makeImpact(layers, world, cam, p.element(), p.start(), age, p.value(),
                        p.seed());
            }
        }

        // ------------------------------------------------------------------
        // Shields: a dome riding in front of the caster's eye line, kept up
        // while the burst lives.
        // ------------------------------------------------------------------
        for (var entry : SHIELDS.entrySet()) {
            MakerMagicFxPacket p = entry.getValue().packet();
            var caster = level.getEntity(entry.getKey());
            if (caster == null || !caster.isAlive()) continue;
            float age = (now - entry.getValue().born()) + partial;
            // The packet's end.x is used as the distance in blocks from the eyes to the dome's
            // centre.
            Vec3 look = caster.getViewVector(partial).normalize();
            Vec3 center = caster.getEyePosition(partial).add(look.scale(p.end().x));
            float alpha = caster == viewer && firstPerson ? 0.45f : 1f; // dimmed in first person
            VFXHelper.Firing.makeShield(layers, world, cam, p.element(), center, look, age, p.duration(), p.value(),
                    alpha, p.seed());
        }

        // ------------------------------------------------------------------
        // Placed cannon: held in front of the caster, recoiling after each shot.
        // ------------------------------------------------------------------
        for (var entry : CANNONS.entrySet()) {
            CannonState s = entry.getValue();
            var caster = level.getEntity(entry.getKey());
            if (caster == null || !caster.isAlive()) continue;
            float age = (now - s.born()) + partial;
            float sinceShot = (now - s.lastShot()) + partial;
            // Smoothstep gives a soft kick. At sinceShot 3.5, r is 1 - 0.5 = 0.5.
            float r = sinceShot < RECOIL_TICKS
                    ? 1f - VFXHelper.MathHelper.smoothstep(0, RECOIL_TICKS, sinceShot) : 0f;
            // The cannon grows in over the first 6 ticks.
            float appear = VFXHelper.MathHelper.easeOutCubic(Mth.clamp(age / 6f, 0f, 1f));
            // The fade runs in absolute game time, from 4 ticks before until to 1 tick after it,
            // matching the pruning point.
            float fade = 1f - VFXHelper.MathHelper.smoothstep(-4f, 1f, (now - s.until()) + partial);

            Vec3 look = caster.getViewVector(partial).normalize();
            // look x up vanishes when looking straight up or down; the x axis stands in then.
            Vec3 right = look.cross(new Vec3(0, 1, 0));
            right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
            // First person: the gun sits lower-right of the view. Third person: centred
            // below the eyes.
            Vec3 base; float gunScale;
            if (caster == viewer && firstPerson) {
                base = caster.getEyePosition(partial).add(look.scale(0.35)).add(right.scale(0.32)).add(0, -0.38, 0);
                gunScale = 0.55f * appear;
            } else {
                base = caster.getEyePosition(partial).add(look.scale(0.35)).add(0, -0.42, 0);
                gunScale = 0.85f * appear;
            }
            VFXHelper.Firing.makeCannon(layers, world, cam, s.element(), base, look, age, r, r, gunScale, fade);
        }

        // ------------------------------------------------------------------
        // Held blades: a pair in front of the eyes (slightly down) in first person,
        // held forward at the sides of the body in third person.
        // ------------------------------------------------------------------
        for (var entry : HELD.entrySet()) {
            Entity caster = level.getEntity(entry.getKey());
            if (!(caster instanceof LivingEntity living) || !caster.isAlive()) continue;
            MakerMagicFxPacket p = entry.getValue().packet();
            float age = (now - entry.getValue().born()) + partial;
            // Fades in over the first ticks and out over the last ones.
            float fade = Mth.clamp(age / 4f, 0f, 1f)
                    * (1f - VFXHelper.MathHelper.smoothstep(p.duration() - 6f, p.duration(), age));
            if (caster == viewer && firstPerson) {
                Vec3 look = caster.getViewVector(partial).normalize();
                Vec3 right = look.cross(new Vec3(0, 1, 0));
                right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
                // up is perpendicular to both look and right, so the blades tilt with the view.
                Vec3 up = right.cross(look).normalize();
                Vec3 eye = caster.getEyePosition(partial);
                // Runs for side -1 and then +1, mirroring one blade on each side.
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 grip = eye.add(look.scale(0.55)).add(right.scale(0.42 * side))
                            .subtract(up.scale(0.42));
                    Vec3 dir = look.scale(0.85).add(up.scale(0.45)).add(right.scale(0.1 * side)).normalize();
                    VFXHelper.Firing.MakeArsenal.makeBlade(layers, world, cam, p.element(), grip, dir, right,
                            0.9, 0.85f * fade, age);
                }
            } else {
                // Third person: the blades point forward and slightly down from the body's sides.
                float yaw = Mth.lerp(partial, living.yBodyRotO, living.yBodyRot) * Mth.DEG_TO_RAD;
                Vec3 f = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                Vec3 right = new Vec3(-f.z, 0, f.x);
                Vec3 base = caster.getPosition(partial);
                double h = caster.getBbHeight();
                for (int side = -1; side <= 1; side += 2) {
                    // The grip sits at 42% of the bounding-box height, offset sideways and
                    // slightly forward.
                    Vec3 grip = base.add(0, h * 0.42, 0).add(right.scale(0.4 * side)).add(f.scale(0.22));
                    Vec3 dir = f.scale(0.9).add(0, -0.25, 0).add(right.scale(0.15 * side)).normalize();
                    VFXHelper.Firing.MakeArsenal.makeBlade(layers, world, cam, p.element(), grip, dir, right,
                            1.3, fade, age);
                }
            }
        }

        // ------------------------------------------------------------------
        // Arsenal instruments: the unlimited halo and the hook.
        // ------------------------------------------------------------------
        for (var entry : HALOS.entrySet()) {
            Entity caster = level.getEntity(entry.getKey());
            if (caster == null || !caster.isAlive()) continue;
            MakerMagicFxPacket p = entry.getValue().packet();
            float age = (now - entry.getValue().born()) + partial;
            // There is no fade-in; only the last 8 ticks fade out.
            float fade = 1f - VFXHelper.MathHelper.smoothstep(p.duration() - 8f, p.duration(), age);
            float alpha = caster == viewer && firstPerson ? 0.5f * fade : fade; // dimmed in first person
            VFXHelper.Firing.MakeArsenal.makeUnlimited(layers, world, cam, p.element(), caster.getPosition(partial),
                    caster.getViewVector(partial), age, alpha);
        }
        for (var entry : HOOKS.entrySet()) {
            Entity caster = level.getEntity(entry.getKey());
            if (caster == null || !caster.isAlive()) continue;
            MakerMagicFxPacket p = entry.getValue().packet();
            float age = (now - entry.getValue().born()) + partial;
            Vec3 look = caster.getViewVector(partial).normalize();
            Vec3 right = look.cross(new Vec3(0, 1, 0));
            right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
            Vec3 from = caster.getEyePosition(partial)
                    .add(right.scale(caster == viewer && firstPerson ? 0.35 : 0.4)).add(0, -0.45, 0);
            // Live target: aim at the grabbed entity's current centre; otherwise at the packet's end.
            // Without a grab (value <= 0.5) the hook extends and then retracts.
            Entity grabbed = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
            Vec3 to = grabbed != null && grabbed.isAlive()
                    ? grabbed.getBoundingBox().getCenter() : p.end();
            // With a grab, the hook extends over 3 ticks and stays out. Without one, it goes out
            // over 4 ticks and back over the next 4. At age 6, extend is (8 - 6) / 4 = 0.5, and
            // from age 8 it is 0.
            float extend = p.value() > 0.5f ? Mth.clamp(age / 3f, 0f, 1f)
                    : Mth.clamp(age < 4f ? age / 4f : (8f - age) / 4f, 0f, 1f);
            VFXHelper.Firing.MakeArsenal.makeHook(layers, world, cam, p.element(), from, to, extend, 1f);
        }

        // All effects collected this frame are emitted together and flushed in one batch.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
