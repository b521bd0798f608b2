/*
 * Turns Electromaster effect packets into world visuals, and draws HUD direction markers for
 * nearby movers while the player's field is on. handle stores each packet in EFFECTS, keeping at
 * most one held effect per entity for some kinds and dropping end packets. onRenderLevelStage then
 * prunes expired entries and re-emits the rest each frame at their current age. Separately,
 * onClientTick rebuilds MARKERS and the rear-arc state (BEHIND, PINGED, alertAt, alertYaw) once
 * per tick, and onRenderGui only reads that state to draw the markers and the alert flash.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client-side layer for the Electromaster skill:
 *  <ul>
 *    <li>renders the effects sent by {@link ElectromasterFxPacket}, re-emitted every frame
 *        with the time since they arrived as their age.</li>
 *    <li>renders screen-edge direction markers for nearby moving entities while the field is on,
 *        plus a chime + brief flash the moment a new mover lands in your blind rear arc.</li>
 *  </ul> */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ElectromasterClient {

    /**
     * Filled by handle and pruned by onRenderLevelStage; because handle removes an existing entry
     * before adding, kinds 3, 13, 15 and 6 have at most one entry per entity id.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    /** One active effect. {@code start} lets hold-updates keep their original onset. */
    private record Fx(ElectromasterFxPacket packet, long born, long start) {
        /** Effect lifetimes in ticks, by packet kind. */
        int life() {
            return switch (packet.kind()) {
                case 0 -> 16;
                case 1 -> 14;
                // The render pass subtracts life() * 2 from the age, so with life 3 this lasts 18
                // ticks and the arc sees ages from -6 up to 12.
                case 2 -> 12 + packet.life() * 2;
                case 5 -> 26;
                // Charging lasts while the packet keeps refreshing; the ceiling keeps a lost
                // end packet from leaving it on forever.
                case 6 -> Math.max(1, packet.life()) + 200;
                case 8 -> 32;
                case 9 -> 8;
                case 10 -> Math.max(1, packet.life()) + 4;
                case 11 -> 30;
                case 12 -> 12;
                default -> Math.max(1, packet.life());
            };
        }
    }

    private ElectromasterClient() {}

    /**
     * born is the current game time, so expiry is measured from the latest refresh. A packet
     * arriving with no level loaded is dropped, and the end kinds 4, 14, 16 and 7 are never
     * stored.
     */
    public static void handle(ElectromasterFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();

        // A held effect updates in place, keeping its original onset so trails don't restart.
        long start = now;

        // Held iron sand blade (3), ended by 4.
        if (packet.kind() == 3 || packet.kind() == 4) {
            // Carries over the onset of the blade this packet replaces; the removeIf below
            // guarantees at most one match.
            for (Fx existing : EFFECTS) {
                if (existing.packet.kind() == 3
                        && existing.packet.entityId() == packet.entityId()) start = existing.start;
            }
            EFFECTS.removeIf(f -> f.packet.kind() == 3
                    && f.packet.entityId() == packet.entityId());
            if (packet.kind() == 4) return;
        }
        // Same pattern for the held iron sand wall (13), ended by 14.
        if (packet.kind() == 13 || packet.kind() == 14) {
            for (Fx existing : EFFECTS) {
                if (existing.packet.kind() == 13
                        && existing.packet.entityId() == packet.entityId()) start = existing.start;
            }
            EFFECTS.removeIf(f -> f.packet.kind() == 13
                    && f.packet.entityId() == packet.entityId());
            if (packet.kind() == 14) return;
        }
        // The level-six shift (15) replaces any prior one from the same entity; 16 only clears it.
        if (packet.kind() == 15 || packet.kind() == 16) {
            EFFECTS.removeIf(f -> f.packet.kind() == 15
                    && f.packet.entityId() == packet.entityId());
            if (packet.kind() == 16) return;
        }
        // A hit supersedes the railgun round's flight effect.
        if (packet.kind() == 11) {
            // Matches the flight effect by entity id, so a hit only clears the round sharing this
            // packet's entityId.
            EFFECTS.removeIf(f -> f.packet.kind() == 10
                    && f.packet.entityId() == packet.entityId());
        }
        // Charging (6) is refreshed by entity; 7 ends it.
        if (packet.kind() == 6 || packet.kind() == 7) {
            EFFECTS.removeIf(f -> f.packet.kind() == 6
                    && f.packet.entityId() == packet.entityId());
            if (packet.kind() == 7) return;
        }
        // For refreshed kinds 3 and 13, start may be older than born; the trail animates from
        // start while life() counts from born.
        EFFECTS.add(new Fx(packet, now, start));
    }

    /** The caster's hand position for a hand-anchored effect (the iron sand blade),
     *  interpolated to {@code partial}: in front of the eye, shifted to the side and lowered. */
    private static Vec3 handPoint(Entity e, float partial) {
        Vec3 look = e.getViewVector(partial);
        // The side vector is look crossed with up; for a look of (0,0,1) it is (-1,0,0). When
        // looking straight up or down the cross product is near zero, so a fixed +X side is used
        // to avoid normalizing a zero vector.
        Vec3 side = look.cross(new Vec3(0.0, 1.0, 0.0));
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        return e.getEyePosition(partial)
                .add(look.scale(0.55)).add(side.scale(0.32))
                .subtract(0.0, 0.32, 0.0);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Rendering only at this one stage makes each effect draw once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Leaving a world discards all effects so they cannot reappear with stale times in the
            // next one.
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Translating by the negated camera position lets the emitters take world coordinates and
        // draw them camera-relative.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);

        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(cam);
        VFXHelper.Layers layers = vfx.layers();

        // expire, then re-emit live effects with their current age
        EFFECTS.removeIf(f -> now < f.born || (now - f.born) > f.life());

        // The removeIf above drops entries born in the future or older than life(), so for example
        // born 100, now 105, partial 0.5 gives age 5.5, and age always stays below life() + 1.
        for (Fx fx : EFFECTS) {
            float age = (now - fx.born) + partial;
            ElectromasterFxPacket p = fx.packet;
            long seed = p.seed();
            switch (p.kind()) {
                // The railgun emitter takes an integer size, so size() is rounded, e.g. 2.6
                // becomes 3.
                case 0 -> VFXHelper.Firing.electroRailgun(
                        layers, world, cam, p.a(), p.b(), age, Math.round(p.size()), seed);
                case 1 -> VFXHelper.Firing.electroSpear(
                        layers, world, cam, p.a(), p.b(), age, p.size(), seed);
                case 2 -> VFXHelper.Firing.electroArc(
                        layers, world, cam, p.a(), p.b(),
                        age - p.life() * 2.0f, p.size(), seed);
                // If the caster is not loaded this frame, nothing is drawn, but the entry stays
                // until it expires.
                case 3 -> {
                    Entity e = level.getEntity(p.entityId());
                    if (e == null) break;
                    // The total comes from start rather than born, so the blade continues its
                    // animation across refreshes.
                    float total = (now - fx.start) + partial;
                    VFXHelper.Firing.ironSandBlade(layers, world, cam,
                            handPoint(e, partial), e.getViewVector(partial),
                            p.size(), total, 1.0f, e.getId());
                }
                case 5 -> VFXHelper.Firing.ironSandScatter(
                        layers, world, cam, p.a(), p.b(), p.size(), age, seed);
                case 6 -> {
                    // Anchored to the caster's live position; gathering ramps with how long the
                    // charge has been held (age vs size()).
                    Entity e = level.getEntity(p.entityId());
                    if (e == null) break;
                    Vec3 c = e.getPosition(partial).add(0.0, e.getBbHeight() * 0.55, 0.0);
                    // For example size 20 at age 10 gives 0.5. The ratio is not capped and exceeds
                    // 1 once the hold outlasts size(); a size of zero or less counts as fully
                    // charged.
                    float charge = p.size() <= 0.0f ? 1.0f : age / p.size();
                    // The scale is relative to a 1.8-block-tall body, so a player gets 1.0 and
                    // small mobs never go below 0.8.
                    VFXHelper.Firing.electroBurstCharge(layers, world, cam, c, age, charge,
                            Math.max(0.8f, e.getBbHeight() / 1.8f), seed);
                }
                case 8 -> VFXHelper.Firing.electroBurst(
                        layers, world, cam, p.a(), age, p.size(), seed);
                case 9 -> VFXHelper.Firing.electroYank(
                        layers, world, cam, p.a(), p.b(), age, seed);
                case 10 -> VFXHelper.Firing.railgunRound(
                        layers, world, cam, p.a(), p.b(), age, p.size(), seed);
                case 11 -> VFXHelper.Firing.railgunRoundImpact(
                        layers, world, cam, p.a(), p.b(), age, seed);
                case 12 -> VFXHelper.Firing.ironSandWhip(
                        layers, world, cam, p.a(), p.b(), p.size(), age, p.life(), seed);
                case 13 -> {
                    Entity e = level.getEntity(p.entityId());
                    if (e == null) break;
                    Vec3 look = e.getViewVector(partial);
                    // Anchored at least one block ahead of the eye, slightly lowered.
                    Vec3 center = e.getEyePosition(partial).add(look.scale(Math.max(1.0, p.bx())))
                            .subtract(0.0, 0.3, 0.0);
                    // Like the blade, the wall animates from its first onset, so refreshes do not
                    // restart it.
                    float frozen = (now - fx.start) + partial;
                    VFXHelper.Firing.ironSandWall(layers, world, cam, center, look,
                            p.by(), p.bz(), frozen, e.getId());
                }
                case 15 -> {
                    // Anchor at the caster's feet — the ring blooms out from their origin.
                    Entity e = level.getEntity(p.entityId());
                    if (e == null) break;
                    VFXHelper.Firing.levelSixShift(layers, world, cam, e.getPosition(partial),
                            p.size(), age, Math.max(1, p.life()), seed);
                }
                // Stored kinds without a case here, such as 14 or unknown values, live out their
                // lifetime without drawing.
                default -> { }
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Everything queued during the loop is emitted once and then flushed to the level buffers.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }

    // ==================== WORLD-AWARE TARGET AWARENESS ====================

    /** Active marker state (recomputed each tick while the field is on). */
    private record Marker(float yaw, float closeness, boolean hostile, boolean behind) {}

    /**
     * Rebuilt from scratch each tick, nearest entity first, capped at fieldMaxMarkers.
     */
    private static final List<Marker> MARKERS = new ArrayList<>();
    /** Personal per-entity cooldown — prevents alarm spam from a single mover circling. */
    private static final Map<Integer, Long> PINGED = new HashMap<>();
    /** Last-tick behind set — only fresh ENTRANCES ping. */
    private static final Set<Integer> BEHIND = new HashSet<>();

    /**
     * 24 ticks is the alert flash window, 1.2 seconds at 20 ticks per second.
     */
    private static final int ALERT_TICKS = 24;
    /**
     * For a non-negative game time, now minus Long.MIN_VALUE wraps negative, so the >= 0 test in
     * onRenderGui keeps the alert hidden until the first chime.
     */
    private static long alertAt = Long.MIN_VALUE;
    private static float alertYaw;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // Cleared before the early returns, so markers vanish on the same tick the field turns
        // off.
        MARKERS.clear();
        if (player == null || level == null) {
            BEHIND.clear();
            PINGED.clear();
            return;
        }
        ManasSkillInstance instance = ElectromasterSkill.instance(player);
        if (instance == null || !ElectromasterSkill.fieldOn(instance)) {
            // Turning the field off resets the entrance tracking but keeps chime cooldowns, unlike
            // a missing player or level.
            BEHIND.clear();
            return;
        }

        ElectromasterConfig cfg = ElectromasterConfig.get();
        double radius = Math.max(1.0, cfg.fieldRadius);
        double behindRadius = Math.max(0.5, cfg.fieldBehindRadius);
        double front = Mth.clamp(cfg.fieldFrontAngle, 10.0, 180.0);
        long now = level.getGameTime();
        // Seconds are converted to ticks, so 1.5 s becomes 30 and 0 is raised to 1.
        long pingGap = Math.max(1L, Math.round(cfg.fieldPingCooldownSeconds * 20.0));

        // build markers for everything nearby that is moving
        Vec3 eye = player.getEyePosition();
        // The bounding-box query is a coarse cube; the distance test against the eye trims it to a
        // sphere of the field radius.
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                e -> e != player && e.isAlive() && !e.isSpectator()
                        && moving(e) && e.distanceToSqr(eye) <= radius * radius);
        // Sorting by distance makes the marker cap below keep the nearest movers.
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));

        Set<Integer> nowBehind = new HashSet<>();
        int max = Math.max(0, cfg.fieldMaxMarkers);
        for (LivingEntity e : list) {
            double dx = e.getX() - player.getX();
            double dz = e.getZ() - player.getZ();
            // bearing → MC yaw (0=south, 90=west, -90=east, 180=north)
            float target = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
            // The result is wrapped into -180..180, where 0 is straight ahead of the player's
            // facing.
            float rel = Mth.wrapDegrees(target - player.getYRot());
            double dist = Math.sqrt(e.distanceToSqr(eye));
            // With a front angle of 100, rel 150 counts as behind only within behindRadius; rel 90
            // never does.
            boolean behind = Math.abs(rel) > front && dist <= behindRadius;
            if (behind) {
                nowBehind.add(e.getId());
                if (!BEHIND.contains(e.getId())
                        && now - PINGED.getOrDefault(e.getId(), Long.MIN_VALUE / 2) >= pingGap) {
                    PINGED.put(e.getId(), now);
                    alertAt = now;
                    alertYaw = rel;
                    level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                            SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.7f, 1.9f, false);
                    level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.5f, 2.0f, false);
                }
            }
            // Rear detection and chimes still run for entities past the marker cap; only drawing
            // is limited.
            if (MARKERS.size() < max) {
                // Closeness runs from 1 at the eye to 0 at the edge; with radius 16 and distance 4
                // it is 0.75.
                MARKERS.add(new Marker(rel, (float) (1.0 - dist / radius),
                        e instanceof Enemy, behind));
            }
        }
        BEHIND.clear();
        BEHIND.addAll(nowBehind);
        // Only entries whose cooldown has already elapsed are pruned, so removing them cannot let
        // an entity chime sooner.
        if (PINGED.size() > 256) PINGED.entrySet().removeIf(en -> now - en.getValue() > pingGap);
    }

    private static boolean moving(LivingEntity e) {
        double dx = e.getX() - e.xo, dy = e.getY() - e.yo, dz = e.getZ() - e.zo;
        // Compares against the previous tick's position; the squared threshold of 1.0e-4 means
        // more than 0.01 blocks moved per tick.
        return dx * dx + dy * dy + dz * dz > 1.0e-4;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // No HUD is drawn while the GUI is hidden or any screen is open, but the tick logic keeps
        // running.
        if (mc.player == null || mc.level == null || mc.options.hideGui || mc.screen != null) return;
        long now = mc.level.getGameTime();
        boolean alert = now - alertAt >= 0 && now - alertAt < ALERT_TICKS;
        if (MARKERS.isEmpty() && !alert) return;

        GuiGraphics g = event.getGuiGraphics();
        float cx = g.guiWidth() / 2.0f, cy = g.guiHeight() / 2.0f;
        float rx = g.guiWidth() * 0.44f, ry = g.guiHeight() * 0.42f;
        // Pulse oscillates between 0.7 and 1.0 and is smoothed by the partial tick.
        float pulse = 0.85f + 0.15f * Mth.sin((now + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.9f);

        for (Marker m : MARKERS) {
            float ang = m.yaw * Mth.DEG_TO_RAD;
            // Relative yaw maps onto an ellipse: 0 is top centre, 90 the right edge, and ±180 the
            // bottom centre.
            int x = Math.round(cx + Mth.sin(ang) * rx);
            int y = Math.round(cy - Mth.cos(ang) * ry);
            // With closeness 0.75 this gives 0.25 + 0.45 = 0.7 before the pulse; the farthest
            // markers bottom out at 0.25.
            float fade = Mth.clamp(0.25f + 0.6f * m.closeness, 0f, 1f) * pulse;
            int color = m.hostile ? 0xFF7A9E : 0x8FD8FF;
            // Closeness above 0.66 draws size 3, above 0.33 size 2, otherwise 1.
            int size = m.closeness > 0.66f ? 3 : m.closeness > 0.33f ? 2 : 1;
            // The halo is drawn first, one size larger, so the core diamond sits on top of it.
            UIBuilder.diamond(g, x, y, size + 1, argb(fade * 0.45f, 0x10204A)); // glow halo
            UIBuilder.diamond(g, x, y, size, argb(fade, m.behind ? 0xEEF9FF : color));
        }

        if (alert) {
            // t runs from 0 to just under 1 across the alert window, so fade decays linearly while
            // flickering.
            float t = (now - alertAt) / (float) ALERT_TICKS;
            float fade = (1f - t) * (0.6f + 0.4f * Mth.sin(t * 30f)); // flicker on decay
            float ang = alertYaw * Mth.DEG_TO_RAD;
            int x = Math.round(cx + Mth.sin(ang) * rx * 0.9f);
            int y = Math.round(cy - Mth.cos(ang) * ry * 0.9f);
            // Three diamonds of size 5, 4 and 3 at alpha 1, 0.75 and 0.5 times fade, each stepped
            // 7 pixels toward the screen centre.
            for (int i = 0; i < 3; i++) {
                int ox = Math.round(Mth.sin(ang) * i * 7f);
                int oy = Math.round(-Mth.cos(ang) * i * 7f);
                UIBuilder.diamond(g, x - ox, y - oy, 5 - i,
                        argb(fade * (1f - i * 0.25f), i == 0 ? 0xEEF9FF : 0x8FD8FF));
            }
        }
    }

    /** Convert a 0..1 alpha and an RGB colour to an ARGB int. */
    private static int argb(float alpha, int rgb) {
        // Alpha is clamped so values outside 0..1, such as a negative flicker product, cannot
        // spill into the colour bits.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
