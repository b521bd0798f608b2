/*
 * Draws the client-side effect of a blast announced by a RevengeCounterFlashPacket. trigger puts
 * particle bolts and an expanding particle dome into the world right away. If the local player is
 * close enough, it also starts a screen-flash timeline. The client tick advances every queued dome
 * by one shell frame and moves the shared flash age forward. The GUI render turns that age plus
 * the partial tick into a dark tint, a white flood and edge lightning. age, strength and boltSeed
 * are static state shared by these handlers, and nothing ticks or draws until register has added
 * both listeners to the bus.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.network.play2client.RevengeCounterFlashPacket;

import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class RevengeCounterClient {

    /** Animation timeline (ticks since triggered, 20 tps). */
    private static final int RAMP = 2;
    /**
     * The white flash ramps up over ticks 0 to 2, stays full until tick 12, then fades until tick
     * 32.
     */
    private static final int HOLD = 12;
    private static final int FADE_END = 32;
    /**
     * The blackout runs from tick 20 to tick 56, so it starts while the white fade (ending at 32)
     * is still going.
     */
    private static final int DARK_START = HOLD + 8;
    private static final int DARK_END = FADE_END + 24;
    /**
     * Screen bolts last until tick 16: full alpha through HOLD, then a linear fade over the last
     * four ticks.
     */
    private static final int BOLT_END = HOLD + 4;

    private static final int DOME_TICKS = 10;
    /**
     * Several blasts can overlap; each Dome is drawn once per tick and dropped by tickDomes after
     * DOME_TICKS frames.
     */
    private static final List<Dome> DOMES = new ArrayList<>();

    /**
     * -1 means no flash is running; onClientTick puts it back to -1 once the blackout window has
     * passed.
     */
    private static int age = -1;
    private static float strength;
    private static long boltSeed;

    private RevengeCounterClient() {}

    public static void register(final IEventBus neoForgeBus) {
        neoForgeBus.addListener(RevengeCounterClient::onClientTick);
        neoForgeBus.addListener(RevengeCounterClient::onRenderGui);
    }

    /**
     * S2C entry point. Spawns the dome and rays in the world; the screen FX
     * is client-only and range-scaled.
     */
    public static void trigger(final RevengeCounterFlashPacket packet) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (mc.level != null) {
            final Vec3 center = new Vec3(packet.x(), packet.y(), packet.z());
            // The dome and rays are spawned whatever the player's distance; only the screen flash
            // below is distance-gated.
            DOMES.add(new Dome(center, packet.radius()));
            spawnRays(mc.level, center, packet.radius());
        }

        // Nearby blasts flash brightly; the brightest overlapping event wins.
        final double dist = mc.player.position().distanceTo(
            new Vec3(packet.x(), packet.y(), packet.z()));
        // Worked example: radius 4 gives reach 28, and a player 18 blocks away gets s = 1 - (18 -
        // 4) / 28 = 0.5. Anyone inside the radius gets 1.
        final double reach = packet.radius() * 3.0 + 16.0;
        final float s = (float) Mth.clamp(
            1.0 - Math.max(0.0, dist - packet.radius()) / reach, 0.0, 1.0);
        // Beyond about radius + 0.95 * reach the flash is too faint to start.
        if (s <= 0.05F) {
            return;
        }
        // During a running flash the stronger of the old and new blasts is kept; otherwise stale
        // strength is ignored. Setting age to 0 restarts the timeline either way.
        strength = Math.max(age >= 0 ? strength : 0.0F, s);
        age = 0;
    }

    // --- Expanding dome shell ---------------------------------------------

    private static final class Dome {
        final Vec3 center;
        final double radius;
        int age;

        Dome(final Vec3 center, final double radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private static void tickDomes(final Minecraft mc) {
        final ClientLevel level = mc.level;
        if (level == null) {
            DOMES.clear();
            return;
        }
        final Iterator<Dome> it = DOMES.iterator();
        while (it.hasNext()) {
            final Dome dome = it.next();
            // Progress takes the values 0, 0.1 … 0.9; the dome is removed before a frame at 1.0 is
            // drawn.
            shell(level, dome, dome.age / (float) DOME_TICKS);
            if (++dome.age >= DOME_TICKS) {
                it.remove();
            }
        }
    }

    /** One frame of the expanding shell: point-cloud surface + ground ring. */
    private static void shell(
        final ClientLevel level, final Dome dome, final float progress
    ) {
        final Vec3 c = dome.center;
        final RandomSource rand = level.getRandom();
        // Ease-out cubic: fast expansion that settles near the edge.
        final double ease = 1.0 - Math.pow(1.0 - progress, 3.0);
        // At progress 0 the ease is 0, so the one-block floor keeps the first frame visible; at
        // progress 0.5 the ease is 0.875, so the shell is nearly full size.
        final double r = Math.max(1.0, dome.radius * ease);

        // Fibonacci-sphere point cloud; rotates a touch as it expands.
        final int points = (int) Mth.clamp(40.0 + r * r * 1.2, 40.0, 420.0);
        final double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < points; i++) {
            // y runs evenly from 1 to -1, and ring is the horizontal radius at that height. points
            // - 1 is never zero because points is at least 40.
            final double y = 1.0 - (i / (double) (points - 1)) * 2.0;
            final double ring = Math.sqrt(1.0 - y * y);
            final double theta = golden * i + progress * 3.0;
            // Every fifth point uses the Tensura spark instead of END_ROD.
            final ParticleOptions p = i % 5 == 0
                ? TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get()
                : ParticleTypes.END_ROD;
            level.addAlwaysVisibleParticle(p, true,
                c.x + Math.cos(theta) * ring * r,
                c.y + y * r,
                c.z + Math.sin(theta) * ring * r,
                0.0, 0.0, 0.0);
        }

        // The shockwave washes along the ground: a packed ring near the feet.
        final int ringPoints = (int) Mth.clamp(r * 10.0, 24.0, 300.0);
        final double gy = c.y - 0.9;
        for (int i = 0; i < ringPoints; i++) {
            final double a = (i / (double) ringPoints) * Math.PI * 2.0;
            level.addAlwaysVisibleParticle(ParticleTypes.CLOUD, true,
                c.x + Math.cos(a) * r, gy + rand.nextGaussian() * 0.05,
                c.z + Math.sin(a) * r,
                rand.nextGaussian() * 0.02, rand.nextGaussian() * 0.02,
                rand.nextGaussian() * 0.02);
        }

        // A few flashes inside the shell at the start sell the detonation.
        if (progress < 0.35F) {
            for (int i = 0; i < 2; i++) {
                level.addAlwaysVisibleParticle(ParticleTypes.FLASH, true,
                    c.x + rand.nextGaussian() * r * 0.3,
                    c.y + rand.nextGaussian() * r * 0.3,
                    c.z + rand.nextGaussian() * r * 0.3,
                    0.0, 0.0, 0.0);
            }
        }
    }

    /** Long jagged bolts arcing from the center out toward the shell edge. */
    private static void spawnRays(
        final ClientLevel level, final Vec3 c, final double radius
    ) {
        final RandomSource rand = level.getRandom();
        // A radius of 4.5 gives 14 rays.
        final int rays = 10 + (int) radius;
        for (int i = 0; i < rays; i++) {
            // Scaling the vertical component by 0.6 before normalising tilts the rays toward the
            // horizontal.
            final Vec3 dir = new Vec3(
                rand.nextGaussian(), rand.nextGaussian() * 0.6,
                rand.nextGaussian()).normalize();
            // Each ray reaches 0.6 to 1.1 times the radius, and its kinks are up to 6% of the
            // radius.
            worldBolt(level, c, c.add(dir.scale(radius * (0.6 + rand.nextDouble() * 0.5))),
                8, radius * 0.06, rand);
        }
    }

    private static void worldBolt(
        final ClientLevel level, final Vec3 from, final Vec3 to,
        final int segments, final double jitter, final RandomSource rand
    ) {
        Vec3 prev = from;
        for (int s = 1; s <= segments; s++) {
            Vec3 next = from.lerp(to, (double) s / segments);
            // The last node is left unjittered so the bolt ends exactly at the target.
            if (s < segments) {
                next = next.add(
                    (rand.nextDouble() - 0.5) * 2.0 * jitter,
                    (rand.nextDouble() - 0.5) * 2.0 * jitter,
                    (rand.nextDouble() - 0.5) * 2.0 * jitter);
            }
            // About four particles per block along each segment, at least one.
            final int steps = Math.max(1, (int) Math.ceil(prev.distanceTo(next) * 4.0));
            for (int i = 0; i < steps; i++) {
                final Vec3 p = prev.lerp(next, i / (double) steps);
                // Alternate hot/cool so the bolt shimmers as it travels.
                level.addAlwaysVisibleParticle(
                    i % 2 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD,
                    true, p.x, p.y, p.z, 0.0, 0.0, 0.0);
            }
            prev = next;
        }
    }

    private static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Domes freeze while paused; tickDomes clears them if the level is gone.
        if (!DOMES.isEmpty() && !mc.isPaused()) {
            tickDomes(mc);
        }
        if (age < 0) {
            return;
        }
        // Freeze the flash timeline while the game is paused.
        if (Minecraft.getInstance().isPaused()) {
            return;
        }
        age++;
        // Re-jitter the lightning every other tick for that nervous,
        // arc-welding look.
        if (age % 2 == 0) {
            // drawBolts rebuilds its random source from this seed every frame, so the bolt shapes
            // hold for two ticks and then jump.
            boltSeed = System.nanoTime();
        }
        // The limit equals DARK_END, so the flash ends once tick 57 is reached and the blackout
        // has finished.
        if (age > FADE_END + 24) {
            age = -1;
            strength = 0.0F;
        }
    }

    private static void onRenderGui(final RenderGuiEvent.Post event) {
        if (age < 0) {
            return;
        }
        final GuiGraphics g = event.getGuiGraphics();
        final int w = g.guiWidth();
        final int h = g.guiHeight();
        // partial tick keeps the flash curve smooth on high-refresh monitors
        final float t = age + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Brightness: instant flare, plateau, quadratic fade.
        final float white;
        if (t < RAMP) {
            white = t / RAMP;
        } else if (t < HOLD) {
            white = 1.0F;
        } else if (t < FADE_END) {
            // Example: at t = 22, k = 0.5 and white = 0.75.
            final float k = (t - HOLD) / (FADE_END - HOLD);
            white = 1.0F - k * k;
        } else {
            white = 0.0F;
        }

        // Brief electromagnetic blackout once the flash is fading.
        final float dark;
        if (t > DARK_START && t < DARK_END) {
            // A sine arch that peaks at t = 38 with 0.45 × strength alpha.
            final float k = (t - DARK_START) / (DARK_END - DARK_START);
            dark = Mth.sin(k * Mth.PI) * 0.45F * strength;
        } else {
            dark = 0.0F;
        }

        final float wf = (white * strength);
        if (dark > 0.0F) {
            // The tint is filled first so the white flood blends over it.
            g.fill(0, 0, w, h, argb(dark, 0x0B1020)); // dark blue blackout tint
        }
        if (wf > 0.0F) {
            g.fill(0, 0, w, h, argb(wf * 0.92F, 0xF2F4D6)); // warm white flood
            // Nested rects fake a radial bloom toward the center.
            final int cx = w / 2;
            final int cy = h / 2;
            // Half-extents go from 0.52 down to 0.13 of the screen. Each layer adds alpha wf ×
            // 0.12, so the middle stacks four layers and looks brightest.
            for (int i = 4; i >= 1; i--) {
                final int rx = (int) (w * 0.13F * i);
                final int ry = (int) (h * 0.13F * i);
                g.fill(cx - rx, cy - ry, cx + rx, cy + ry, argb(wf * 0.12F, 0xFFFFF4));
            }
        }

        // Edge-crawling lightning: bolts that weld the screen edges inward.
        if (t < BOLT_END && strength > 0.0F) {
            // Example: at t = 14 the factor is 1 - 2/4 = 0.5.
            final float boltAlpha = strength * (t < HOLD ? 1.0F : 1.0F - (t - HOLD) / (BOLT_END - HOLD));
            drawBolts(g, w, h, boltAlpha);
        }
    }

    private static void drawBolts(
        final GuiGraphics g, final int w, final int h, final float alpha
    ) {
        // Because the seed only changes in onClientTick, every frame between changes redraws the
        // same bolts.
        final RandomSource rand = RandomSource.create(boltSeed);
        // Five to eight bolts.
        final int bolts = 5 + rand.nextInt(4);
        // Jagged arcs from a screen edge toward the center: a wide gold
        // glow under a white-hot core.
        for (int b = 0; b < bolts; b++) {
            float x;
            float y;
            // 0 starts at the top edge, 1 at the bottom, 2 at the left, and any other value at the
            // right.
            switch (rand.nextInt(4)) {
                case 0 -> { x = rand.nextFloat() * w; y = 0F; }
                case 1 -> { x = rand.nextFloat() * w; y = h; }
                case 2 -> { x = 0F; y = rand.nextFloat() * h; }
                default -> { x = w; y = rand.nextFloat() * h; }
            }
            // Each target lies in the middle 40% of the screen on both axes.
            final float tx = w * (0.3F + rand.nextFloat() * 0.4F);
            final float ty = h * (0.3F + rand.nextFloat() * 0.4F);
            final int segments = 7 + rand.nextInt(5);
            final float jitter = Math.min(w, h) * 0.07F;

            for (int s = 0; s < segments; s++) {
                final float k = (s + 1) / (float) segments;
                final float nx = Mth.lerp(k, x, tx)
                    + (s == segments - 1 ? 0F : (rand.nextFloat() - 0.5F) * 2.0F * jitter);
                final float ny = Mth.lerp(k, y, ty)
                    + (s == segments - 1 ? 0F : (rand.nextFloat() - 0.5F) * 2.0F * jitter);
                // The wide glow is drawn before the core so the core sits on top.
                line(g, x, y, nx, ny, 3, argb(alpha * 0.55F, 0xFFC93A)); // outer glow
                line(g, x, y, nx, ny, 1, argb(alpha, 0xFFFDE8));         // white hot core
                // Occasionally sketch a short forked branch off the nodes.
                if (rand.nextFloat() < 0.3F) {
                    final float bx = nx + (rand.nextFloat() - 0.5F) * jitter * 2.5F;
                    final float by = ny + (rand.nextFloat() - 0.5F) * jitter * 2.5F;
                    line(g, nx, ny, bx, by, 1, argb(alpha * 0.8F, 0xFFE45C));
                }
                // The next segment starts from this jittered node, which keeps the bolt connected.
                x = nx;
                y = ny;
            }
        }
    }

    /** Thick GUI "line" = short fills stepping along the segment. */
    private static void line(
        final GuiGraphics g, final float x0, final float y0,
        final float x1, final float y1, final int thickness, final int color
    ) {
        final float dx = x1 - x0;
        final float dy = y1 - y0;
        // One fill for every two pixels along the longer axis. For example, dx = 10 and dy = 3
        // give 5 steps and 6 fills, both ends included.
        final int steps = Math.max(1, (int) Math.ceil(
            Math.max(Math.abs(dx), Math.abs(dy)) / 2.0F));
        final int half = thickness / 2;
        for (int i = 0; i <= steps; i++) {
            final int px = (int) (x0 + dx * i / steps);
            final int py = (int) (y0 + dy * i / steps);
            // Each fill is a square with side thickness + 1 offset by half; thickness 3 gives a
            // 4-pixel square starting one pixel up and left.
            g.fill(px - half, py - half, px - half + thickness + 1,
                py - half + thickness + 1, color);
        }
    }

    private static int argb(final float alpha, final int rgb) {
        // Alpha outside 0..1 is clamped, so 0.5 gives 127 and 1.3 gives 255.
        final int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
