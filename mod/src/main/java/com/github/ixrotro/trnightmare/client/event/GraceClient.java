/*
 * Keeps client-side state for Grace effects: handle(GraceFxPacket) files each packet into FOLLOW,
 * TRACKED or BURSTS, and onRenderLevelStage draws every stored entry once per frame at the
 * after-particles stage. Follow kinds and kinds 2 and 10 are keyed, so a resend updates the
 * existing entry, while any other kind is appended to BURSTS. A packet with life <= 0 removes the
 * matching entries instead of adding one. Each frame prunes expired entries, derives age and alpha
 * from local game time plus the partial tick, and passes them to VFXHelper.Firing before emitting
 * and flushing the builder. The static collections are shared by handle, the renderer and
 * liquidAlpha, and are cleared whenever no level is loaded.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.client.vfx.WornFxLayer;
import com.github.ixrotro.trnightmare.network.play2client.GraceFxPacket;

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
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client side of every Grace visual.
 * <p>
 *   {@link GraceFxPacket} is pure state-push: this class translates it into
 *   {@link VFXHelper.Firing} calls.
 * <p>
 *   There are three ways a packet can arrive, and each becomes a different
 *   thing on screen:
 *   <ul>
 *     <li>{@link #FOLLOW auras} — re-sent while active, the aura lives on
 *         the caster and the entity is resolved fresh every frame.
 *         {@code life <= 0} tears it down.</li>
 *     <li>{@link #TRACKED projectile} heads — same keying (plus the variant),
 *         positioned by extrapolating pos + dir * age.</li>
 *     <li>{@link #BURSTS one-shots} — fire once at the packet's position and
 *         finish on their own clocks.</li>
 *   </ul>
 *   Power changes are lerped from the last shown value to the new one.
 * <p>
 *   In first person several kinds are dimmed or moved so they do not fill
 *   the caster's own view.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class GraceClient {

    private GraceClient() {}

    /**
     * Ticks over which a follow effect fades once its life runs out; the render prune also keeps
     * entries this long. With born 100 and life 20, the fade factor is 1 at tick 120, 0.5 at tick
     * 124 and 0 at tick 128, and the entry is removed after tick 128.
     */
    private static final int FOLLOW_FADE = 8;

    /**
     * Keyed by key(kind, entity, 0), so a resend for the same kind and entity updates one entry
     * instead of adding another.
     */
    private static final Map<Long, Fx> FOLLOW = new HashMap<>();
    /**
     * Keyed with the variant included, so heads of the same kind and entity with different
     * variants coexist.
     */
    private static final Map<Long, Fx> TRACKED = new HashMap<>();
    /**
     * Unkeyed, so repeated burst packets stack as separate entries.
     */
    private static final List<Fx> BURSTS = new ArrayList<>();

    /**
     * Mutable state for one effect: p and born are replaced on each resend, while start and seed
     * stay fixed from creation.
     */
    private static final class Fx {
        GraceFxPacket p;
        /**
         * Tick of the latest packet for this key; the life countdown and the power lerp are both
         * measured from it.
         */
        long born;
        /** First-ever start of this key's chain — the grow-in never re-triggers on a resend. */
        final long start;
        /**
         * Taken from the first packet only, so resends that replace p keep the same seed for
         * rendering.
         */
        final long seed;
        /** Power the interpolation starts from after an update. */
        float lastPower;
        /** Caster position when a liquefaction burst started. */
        @Nullable Vec3 anchor;

        Fx(GraceFxPacket p, long born, long start, float lastPower) {
            this.p = p;
            this.born = born;
            this.start = start;
            this.seed = p.seed();
            this.lastPower = lastPower;
        }
    }

    /**
     * Returns grow times fade for the first kind-22 follow entry of this entity, using the same
     * formulas as the render loop, or 0 when there is none. With start 100, now 105 and partial
     * 0.5, grow is 5.5 / 10 = 0.55.
     */
    public static float liquidAlpha(int entityId, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (FOLLOW.isEmpty() || level == null) return 0;
        long now = level.getGameTime();
        for (Fx fx : FOLLOW.values()) {
            GraceFxPacket p = fx.p;
            if (p.kind() == 22 && p.entityId() == entityId) {
                float grow = Math.min(1f, ((now - fx.start) + partial) / 10f);
                float fade = Mth.clamp(((fx.born + p.life()) - now - partial) / FOLLOW_FADE + 1f, 0f, 1f);
                return grow * fade;
            }
        }
        return 0;
    }

    // ── intake ──────────────────────────────────────────────────────────

    /** Kinds that ride an entity as a follow effect. */
    private static boolean follows(int kind) {
        return switch (kind) {
            case 0, 1, 3, 6, 11, 21, 22 -> true;
            default -> false;
        };
    }

    private static boolean tracked(int kind) {
        return kind == 2 || kind == 10;
    }

    /**
     * Kind starts at bit 40 and variant at bit 32, and the entity id is masked to its low 32 bits
     * so a negative id does not sign-extend over them. Kind 2, variant 1 and entity 5 give (2 <<
     * 40) ^ (1 << 32) ^ 5.
     */
    private static long key(int kind, int entity, int variant) {
        return ((long) kind << 40) ^ ((long) variant << 32) ^ (entity & 0xffffffffL);
    }

    public static void handle(GraceFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets that arrive with no level loaded are dropped.
        if (level == null) return;
        long now = level.getGameTime();
        int kind = p.kind();

        if (follows(kind) || tracked(kind)) {
            // No kind is in both the follow set and the tracked set, so this choice is
            // unambiguous.
            var map = follows(kind) ? FOLLOW : TRACKED;
            // Follow kinds always use variant 0, so a resend with a different variant replaces the
            // aura instead of adding a second one.
            long k = key(kind, p.entityId(), tracked(kind) ? p.variant() : 0);
            if (p.life() <= 0) {
                map.remove(k);
                return;
            }
            Fx fx = map.get(k);
            if (fx == null) {
                // Both born and start are set to now, and lastPower equals the power, so shown()
                // returns the target immediately.
                map.put(k, new Fx(p, now, now, p.power()));
            } else {
                // freeze the interpolated value as the new base, then chase the new target
                fx.lastPower = shown(fx, now, 0);
                fx.p = p;
                // Resetting born restarts the life countdown and the 3-tick lerp, but start is
                // untouched, so the fade-in does not replay.
                fx.born = now;
            }
            return;
        }

        // bursts: life 0 removes the running burst of this kind and entity
        if (p.life() <= 0) {
            // Removes every matching burst, including duplicates that were stacked by repeated
            // packets.
            BURSTS.removeIf(b -> b.p.kind() == kind && b.p.entityId() == p.entityId());
            return;
        }
        Fx fx = new Fx(p, now, now, p.power());
        // Records the caster's position at the moment of the burst so the render loop can measure
        // later drift from it.
        if (kind == 24 && level.getEntity(p.entityId()) instanceof LivingEntity le) {
            fx.anchor = le.position(); // freeze the pool's origin with the eruption
        }
        BURSTS.add(fx);
    }

    /**
     * Lerps from lastPower to the packet's power over 3 ticks after born. The clamp holds the
     * result at the target afterwards.
     */
    private static float shown(Fx fx, long now, float partial) {
        return Mth.lerp(Mth.clamp(((now - fx.born) + partial) / 3f, 0f, 1f), fx.lastPower, fx.p.power());
    }

    // ── render ──────────────────────────────────────────────────────────

    private static boolean firstPerson(Minecraft mc, @Nullable Entity caster) {
        // False for a null caster, for anyone who is not the camera entity, and in any
        // third-person camera mode.
        return caster != null && caster == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** Right fist's world position — the spot for the charge kinds. */
    private static Vec3 fist(LivingEntity le, float partial) {
        Vec3 look = le.getViewVector(partial);
        float yaw = Mth.lerp(partial, le.yBodyRotO, le.yBodyRot) * Mth.DEG_TO_RAD;
        // Offsets are scaled to the entity's height relative to 1.8, so smaller or larger entities
        // keep the same proportions.
        float scale = le.getBbHeight() / 1.8f;
        // A sideways offset from body yaw. At yaw 0 it is (-0.35 * scale, 0, 0).
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw)).scale(0.35 * scale);
        // Starts at eye level, moves 0.7 along the view direction, adds the sideways offset, and
        // drops 0.45, all scaled.
        return le.getEyePosition(partial).add(look.scale(0.7 * scale)).add(right).add(0, -0.45 * scale, 0);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The handler runs for every render stage, so everything except the after-particles stage
        // is ignored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, all stored effects are discarded so none carry over to the next
            // world.
            FOLLOW.clear();
            TRACKED.clear();
            BURSTS.clear();
            return;
        }
        if (FOLLOW.isEmpty() && TRACKED.isEmpty() && BURSTS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = now + partial;
        Vec3 camPos = event.getCamera().getPosition();
        // Translating by the negative camera position lets the Firing calls take world coordinates
        // while drawing relative to the camera.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);
        VFXHelper.Layers layers = vfx.layers();

        // follows
        FOLLOW.values().removeIf(fx -> now > fx.born + fx.p.life() + FOLLOW_FADE
                || !(level.getEntity(fx.p.entityId()) instanceof LivingEntity le && le.isAlive()));
        for (Fx fx : FOLLOW.values()) {
            if (!(level.getEntity(fx.p.entityId()) instanceof LivingEntity le)) continue;
            GraceFxPacket p = fx.p;
            float fadeIn = Math.min(1f, ((now - fx.start) + partial) / 10f);
            float fadeOut = Mth.clamp(((fx.born + p.life()) - now - partial) / FOLLOW_FADE + 1f, 0f, 1f);
            float alpha = fadeIn * fadeOut;
            // In first person several kinds scale their alpha or size down below.
            boolean self = firstPerson(mc, le);
            Vec3 feet = le.getPosition(partial);
            float h = le.getBbHeight();
            switch (p.kind()) {
                // Variant 1 is passed on as a boolean flag.
                case 0 -> VFXHelper.Firing.graceSunAura(layers, world, camPos, feet, time,
                        alpha * (self ? 0.35f : 1f), h, p.power(), p.variant() == 1, fx.seed);
                case 1 -> {
                    // The size is the lerped power and also raises the sun above the eyes, so the
                    // sun climbs as the power grows. It is dimmed only in first person while size
                    // is below 1.
                    float size = shown(fx, now, partial);
                    Vec3 sun = le.getEyePosition(partial).add(0, 0.9 + size, 0).add(le.getViewVector(partial).scale(0.3));
                    VFXHelper.Firing.graceGreatestSun(layers, world, camPos, sun, time, size,
                            alpha * (self && size < 1f ? 0.6f : 1f), fx.seed);
                }
                case 3 -> VFXHelper.Firing.graceSunHalo(layers, world, camPos, feet, time, p.power(), alpha, fx.seed);
                // Drawn at fist(), with no alpha argument, and its size is halved in first person.
                case 6 -> VFXHelper.Firing.graceHeliosCharge(layers, world, camPos,
                        fist(le, partial), time, shown(fx, now, partial), h / 1.8f * (self ? 0.5f : 1f), fx.seed);
                case 22 -> {
                    VFXHelper.Firing.graceLiquidBody(layers, world, camPos, feet, time, h, le.getBbWidth(),
                            alpha * (self ? 0.3f : 1f), WornFxLayer.bound(le.getId()), fx.seed);
                }
                case 21 -> VFXHelper.Firing.graceSeaPrison(layers, world, camPos,
                        feet.add(0, h * 0.5, 0), time, p.power(), alpha * (self ? 0.4f : 1f), fx.seed);
                case 11 -> VFXHelper.Firing.graceWindSphere(layers, world, camPos,
                        feet.add(0, h * 0.5, 0), time, p.power(), alpha * (self ? 0.5f : 1f), fx.seed);
                default -> {}
            }
        }

        // tracked projectile heads
        TRACKED.values().removeIf(fx -> now - fx.born > 6);
        for (Fx fx : TRACKED.values()) {
            GraceFxPacket p = fx.p;
            float dt = (now - fx.born) + partial;
            // Extrapolates linearly from the packet position, treating dir as movement per tick.
            // With pos (0, 64, 0), dir (0.5, 0, 0) and dt 2.5, the head is at (1.25, 64, 0).
            Vec3 pos = p.pos().add(p.dir().scale(dt));
            if (p.kind() == 2) {
                VFXHelper.Firing.graceGreatestSun(layers, world, camPos, pos, time, p.power(), 1f, fx.seed);
            } else {
                VFXHelper.Firing.graceTwinDisc(layers, world, camPos, pos, p.dir(), time, p.power(), fx.seed);
            }
        }

        // bursts
        BURSTS.removeIf(b -> now - b.born > b.p.life());
        for (Fx fx : BURSTS) {
            GraceFxPacket p = fx.p;
            float age = (now - fx.born) + partial;
            // May be null when the caster is not loaded, in which case most kinds fall back to
            // packet data.
            Entity caster = level.getEntity(p.entityId());
            boolean self = firstPerson(mc, caster);
            switch (p.kind()) {
                case 4 -> {
                    // follow the caster while it is present
                    Vec3 feet = caster != null ? caster.getPosition(partial) : p.pos();
                    VFXHelper.Firing.graceSunAscend(layers, world, camPos, feet, age,
                            caster != null ? caster.getBbHeight() : 1.8f, fx.seed);
                }
                case 5 -> VFXHelper.Firing.graceSunBlast(layers, world, camPos, p.pos(), age, p.power(), fx.seed);
                case 7 -> {
                    // in first person start the fist out in front of the camera
                    Vec3 at = self ? p.pos().add(p.dir().normalize().scale(1.5)) : p.pos();
                    VFXHelper.Firing.graceHeliosFist(layers, world, camPos, at, p.dir(), age, p.life(),
                            p.variant(), p.power(), fx.seed);
                }
                case 12 -> VFXHelper.Firing.graceKamakaze(layers, world, camPos, p.pos(), p.dir(), age, p.life(),
                        p.variant(), p.power(), fx.seed);
                case 24 -> {
                    // the pool moves with the caster since the eruption; hidden in first person
                    Vec3 at = p.pos();
                    // Without both a loaded caster and an anchor, the pool's ground is taken as
                    // 1.2 below the packet position.
                    double ground = at.y - 1.2;
                    if (caster != null && fx.anchor != null) {
                        // Shifts the pool by the caster's movement since the eruption. With an
                        // anchor of (10, 64, 10) and the caster now at (12, 64, 10), the pool
                        // moves 2 along x and its ground becomes the caster's y.
                        Vec3 drift = caster.getPosition(partial).subtract(fx.anchor);
                        at = at.add(drift);
                        ground = caster.getPosition(partial).y;
                    }
                    if (!self) {
                        VFXHelper.Firing.graceLiquefy(layers, world, camPos, at, p.dir(), ground, age, p.power(), fx.seed);
                    }
                }
                case 14 -> VFXHelper.Firing.graceWindBurst(layers, world, camPos, p.pos(), age, p.power(), fx.seed);
                case 15 -> VFXHelper.Firing.graceWindShred(layers, world, camPos, p.pos(), p.dir(), age, p.power(), fx.seed);
                case 20 -> VFXHelper.Firing.graceWaterPillar(layers, world, camPos, p.pos(), age,
                        p.variant(), p.life(), p.power(), fx.seed);
                case 13 -> VFXHelper.Firing.graceStorm(layers, world, camPos, p.pos(), age, p.life(), p.power(), fx.seed);
                case 40 -> VFXHelper.Firing.graceEnlil(layers, world, camPos, p.pos(), age, p.life(), p.power(), fx.seed);
                case 30 -> VFXHelper.Firing.graceFlashStep(layers, world, camPos, p.pos(), p.dir(), age,
                        p.power() * (self ? 0.5f : 1f), fx.seed);
                case 32 -> {
                    // In first person the shine is pushed 3 blocks along the caster's view
                    // direction.
                    Vec3 at = self && caster != null ? p.pos().add(caster.getViewVector(partial).scale(3)) : p.pos();
                    VFXHelper.Firing.graceRubyShine(layers, world, camPos, at, age, p.power(), fx.seed);
                }
                case 31 -> VFXHelper.Firing.graceGoldenShining(layers, world, camPos, p.pos(), age, p.power(), fx.seed);
                case 23 -> VFXHelper.Firing.graceOcean(layers, world, camPos, p.pos(), age, p.life(), p.power(), fx.seed);
                case 33 -> VFXHelper.Firing.graceSanctuary(layers, world, camPos, p.pos(), age, p.life(), p.power(), fx.seed);
                default -> {}
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Writes everything gathered this frame into the level buffers. The flush that follows
        // must come after it so the batch is drawn.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
