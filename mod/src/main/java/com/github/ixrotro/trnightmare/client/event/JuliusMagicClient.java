package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.JuliusMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.TimeReserveSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client side of the Julius magic effects: sustained Grigora fields, held singularities, Glimpse auras, target
 * marks and Over Time vortices tracked per entity, one-shot bursts aged out by kind, and the time reserve HUD.
 * Everything is cleared on logout.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class JuliusMagicClient {

    /** A decaying one-shot burst. */
    private record Timed(JuliusMagicFxPacket packet, long born, Vec3 at) {}

    /** A Grigora hold on one target. */
    private record Held(int casterId, long born, float size, long seed) {}

    /** A sustained per-caster effect, shortened by its end packet. */
    private static final class Live {
        /**
         * Kept whole, because the draw calls read its value, seed and start.
         */
        final JuliusMagicFxPacket packet;
        final long born;
        /**
         * Starts at the packet's duration. It is only ever lowered, by end().
         */
        float life;
        Live(JuliusMagicFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
            this.life = packet.duration();
        }
    }

    /**
     * One-shot bursts, removed only by age in the render pass.
     */
    private static final List<Timed> BURSTS = new ArrayList<>();
    /** Caster id → the live Grigora packet + its birth tick. */
    private static final Map<Integer, Live> GRIGORAS = new HashMap<>();
    /** Target id → its held singularity. */
    private static final Map<Integer, Held> HELD = new HashMap<>();
    /** Caster id → the live Glimpse aura. */
    private static final Map<Integer, Live> GLIMPSES = new HashMap<>();
    /** Marked target id → the tick the marker expires at. */
    private static final Map<Integer, Long> MARKS = new HashMap<>();
    /** Caster id → the live Over Time vortex. */
    private static final Map<Integer, Live> OVERS = new HashMap<>();

    /** Reserve seconds, max and HUD visibility, from {@link TimeReserveSyncPacket}. */
    private static float reserve;
    private static float reserveMax;
    private static boolean reserveShown;

    private JuliusMagicClient() {}

    /** Ends a live effect now (keyed by caster id). */
    private static void end(Map<Integer, Live> map, int casterId, long now) {
        Live live = map.get(casterId);
        // The entry is not removed here. Its life shrinks to its current age and the render sweep
        // fades it over its grace ticks. Born 100, now 130, life 200 gives life 30. Min keeps a
        // late end from extending it.
        if (live != null) live.life = Math.min(live.life, now - live.born);
    }

    /** Applies one reserve sync. */
    public static void syncReserve(TimeReserveSyncPacket packet) {
        reserve = packet.seconds();
        reserveMax = packet.max();
        reserveShown = packet.show();
    }

    /** Applies one Julius magic-fx packet: sustained kinds register or end their map entry, a hold release turns
     *  every hold of the caster into a break burst, everything else becomes a {@link Timed} burst. */
    public static void handle(JuliusMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 1 ->
                GRIGORAS.put(packet.casterId(), new Live(packet, now));
            case 2 ->
                HELD.put(packet.targetId(), new Held(packet.casterId(), now, packet.value(), packet.seed()));
            case 3 -> {
                end(GRIGORAS, packet.casterId(), now);
                // extra above 0.5 is read as a flag here and again by the break burst.
                boolean flung = packet.extra() > 0.5F;
                // Iterator removal, so holds can be dropped while scanning.
                Iterator<Map.Entry<Integer, Held>> holds = HELD.entrySet().iterator();
                while (holds.hasNext()) {
                    Map.Entry<Integer, Held> entry = holds.next();
                    if (entry.getValue().casterId() != packet.casterId()) continue;
                    holds.remove();
                    Entity pinned = level.getEntity(entry.getKey());
                    // A hold whose target isn't loaded is dropped without a burst.
                    if (pinned == null) continue;
                    // The break burst reuses the hold's seed; the direction is only kept when flung.
                    BURSTS.add(new Timed(new JuliusMagicFxPacket(3,
                            packet.casterId(), entry.getKey(), pinned.position(), flung ? packet.end() : Vec3.ZERO,
                            0, 0.0F, packet.extra(), entry.getValue().seed()),
                        now, pinned.position()));
                }
            }
            case 5 ->
                GLIMPSES.put(packet.casterId(), new Live(packet, now));
            case 8 -> end(GLIMPSES, packet.casterId(), now);
            case 9 ->
                OVERS.put(packet.casterId(), new Live(packet, now));
            case 10 -> end(OVERS, packet.casterId(), now);
            case 6 ->
                MARKS.put(packet.targetId(), now + Math.max(1, packet.duration()));
            // Kinds 0, 4, 7 and any other unhandled kind become bursts anchored at the packet's
            // start.
            default -> BURSTS.add(new Timed(packet, now, packet.start()));
        }
    }

    /** How many ticks a burst of this kind lasts. */
    private static float life(JuliusMagicFxPacket packet) {
        return switch (packet.kind()) {
            case 0 -> 24.0F;   // steal wisps
            case 7 -> 18.0F;   // Glimpse skip
            case 4 -> 34.0F;   // Chronoanastasis
            default -> 12.0F;
        };
    }

    /**
     * Lets the render pass skip matrix and buffer setup when nothing is tracked.
     */
    private static boolean empty() {
        return BURSTS.isEmpty() && GRIGORAS.isEmpty() && HELD.isEmpty() && GLIMPSES.isEmpty()
                && MARKS.isEmpty() && OVERS.isEmpty();
    }

    private static void clear() {
        BURSTS.clear();
        GRIGORAS.clear();
        HELD.clear();
        GLIMPSES.clear();
        MARKS.clear();
        OVERS.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Birth ticks belong to the old world's game time, so nothing is kept across a logout.
        clear();
        // Reset the reserve HUD state.
        reserve = 0.0F;
        reserveMax = 0.0F;
        reserveShown = false;
    }

    /** An entity's chest point (feet + 55% of its height). */
    private static Vec3 chest(Entity entity, float partialTick) {
        return entity.getPosition(partialTick).add(0.0, entity.getBbHeight() * 0.55, 0.0);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            return;
        }
        if (empty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // ── Grigora fields — around the live caster, or the packet's start when the caster is unknown ──
        GRIGORAS.values().removeIf(g -> now - g.born > g.life + 8.0F + 2.0F || now < g.born);
        for (Map.Entry<Integer, Live> entry : GRIGORAS.entrySet()) {
            Live live = entry.getValue();
            Entity caster = level.getEntity(entry.getKey());
            JuliusMagicFxPacket p = live.packet;
            // 1.8 is the height used while the caster isn't loaded.
            float height = caster != null ? caster.getBbHeight() : 1.8F;
            Vec3 at = caster != null
                ? caster.getPosition(partial).add(0.0, height * 0.5, 0.0) : p.start();
            VFXHelper.Firing.timeGrigoraField(layers, world, cam, at, height, p.value(),
                (float) (now - live.born) + partial, live.life, p.seed());
        }

        // ── Held singularities pinned to the targets (dropped once the target is gone or after 1200 ticks) ──
        Iterator<Map.Entry<Integer, Held>> heldIt = HELD.entrySet().iterator();
        while (heldIt.hasNext()) {
            Map.Entry<Integer, Held> entry = heldIt.next();
            Held held = entry.getValue();
            Entity pinned = level.getEntity(entry.getKey());
            // A hold ends when its target is gone or removed, 1200 ticks after birth, or when born
            // in the future.
            if (pinned == null || pinned.isRemoved() || now < held.born() || now - held.born() > 1200L) {
                heldIt.remove();
                continue;
            }
            Vec3 at = pinned.getPosition(partial).add(0.0, pinned.getBbHeight() * 0.5, 0.0);
            VFXHelper.Firing.timeGrigoraHold(layers, world, cam, at, held.size(),
                (float) (now - held.born()) + partial, held.seed());
        }

        // ── Glimpse auras around their live casters ──
        GLIMPSES.values().removeIf(g -> now - g.born > g.life + 8.0F || now < g.born);
        for (Map.Entry<Integer, Live> entry : GLIMPSES.entrySet()) {
            Live live = entry.getValue();
            Entity caster = level.getEntity(entry.getKey());
            if (caster == null) continue;
            VFXHelper.Firing.timeGlimpseAura(layers, world, cam, caster.getPosition(partial),
                caster.getBbHeight(), (float) (now - live.born) + partial, live.life, live.packet.seed());
        }

        // ── The marker hovers over each marked mob until it expires, then fades ──
        MARKS.values().removeIf(until -> until + 4L < now);   // 4-tick grace for the fade
        for (Map.Entry<Integer, Long> mark : MARKS.entrySet()) {
            Entity mob = level.getEntity(mark.getKey());
            // A mark on an unloaded or dead mob isn't drawn but still waits for its time to
            // expire.
            if (mob == null || !mob.isAlive()) continue;
            // Ticks left until the end of the grace. With until 200, now 202 and partial 0, left
            // is 2 and alpha is 0.5. Before expiry, left is at least 4 and alpha is 1.
            float left = mark.getValue() - now + 4.0F - partial;
            float alpha = Mth.clamp(left / 4.0F, 0.0F, 1.0F);
            Vec3 head = mob.getPosition(partial).add(0.0, mob.getBbHeight(), 0.0);
            // Animated by world time, not by the mark's age.
            VFXHelper.Firing.timeGlimpseMarker(layers, world, cam, head, (float) now + partial, alpha);
        }

        // ── Over Time vortices around the live caster ──
        OVERS.values().removeIf(g -> now - g.born > g.life + 8.0F + 2.0F || now < g.born);
        for (Map.Entry<Integer, Live> entry : OVERS.entrySet()) {
            Live over = entry.getValue();
            JuliusMagicFxPacket p = over.packet;
            Entity caster = level.getEntity(entry.getKey());
            float height = caster != null ? caster.getBbHeight() : 1.8F;
            Vec3 at = caster != null
                ? caster.getPosition(partial).add(0.0, height * 0.5, 0.0) : p.start();
            // The living caster's body yaw, else 0.
            float bodyYaw = caster instanceof LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot) : 0.0F;
            VFXHelper.Firing.timeOverTime(layers, world, cam, at, bodyYaw, height, p.value(),
                (float) (now - over.born) + partial, over.life, p.seed());
        }

        // ── One-shot bursts, each keyed off its packet ──
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1.0F || now < b.born());
        for (Timed burst : BURSTS) {
            JuliusMagicFxPacket p = burst.packet();
            float age = (float) (now - burst.born()) + partial;
            switch (p.kind()) {
                case 0 -> {   // wisps between target and caster
                    Entity target = level.getEntity(p.targetId());
                    Entity caster = level.getEntity(p.casterId());
                    Vec3 from = target != null ? chest(target, partial) : p.start();
                    Vec3 to = caster != null ? chest(caster, partial) : p.end();
                    VFXHelper.Firing.timeStealWisps(layers, world, cam, from, to,
                        p.value() > 0.5F, age, p.seed());
                }
                case 7 ->   // Glimpse skip from start to end
                    VFXHelper.Firing.timeGlimpseSkip(layers, world, cam, p.start(), p.end(), p.value(), age, p.seed());
                case 4 -> {   // Chronoanastasis at the target's feet
                    Entity target = level.getEntity(p.targetId());
                    Vec3 feet = target != null ? target.getPosition(partial) : p.start();
                    VFXHelper.Firing.timeChronoanastasis(layers, world, cam, feet,
                        (float) p.end().x, (float) p.end().y, age, p.seed());
                }
                default -> {   // Grigora break
                    boolean flung = p.extra() > 0.5F;
                    // Drawn at the position captured at release, not at the live entity.
                    VFXHelper.Firing.timeGrigoraBreak(layers, world, cam, burst.at(), p.end(), flung, age, p.seed());
                }
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    // ════════════════════════════════════════════════════════════════════════════════
    // The time reserve HUD — a small clock dial right of the hotbar with the seconds left.
    // ════════════════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Hidden unless the last sync showed it and some reserve is left.
        if (!reserveShown || reserve <= 0.0F) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Hidden while the GUI is hidden.
        if (mc.options.hideGui) return;
        GuiGraphics g = event.getGuiGraphics();
        // guiWidth/2 + 91 is the right edge of the 182-pixel hotbar. The dial sits 26 pixels past
        // it.
        int x = g.guiWidth() / 2 + 91 + 26;   // right of the hotbar
        int y = g.guiHeight() - 20;

        // A max of 0 gives an empty dial instead of a division by zero.
        float fill = reserveMax > 0.0F ? Mth.clamp(reserve / reserveMax, 0.0F, 1.0F) : 0.0F;

        // Dial frame: dark border, rim, light face.
        g.fill(x,     y,     x + 16, y + 16, 0xFF3E2914);
        g.fill(x + 1, y + 1, x + 15, y + 15, 0xFF9C6B2E);
        g.fill(x + 2, y + 2, x + 14, y + 14, 0xFFFFE9A8);

        // Translucent fill rising from the bottom with the reserve fraction.
        int washH = Math.round(12.0F * fill);
        if (washH > 0) g.fill(x + 2, y + 14 - washH, x + 14, y + 14, 0x66E2B84E);

        // Tick marks at 12, 6, 9 and 3 o'clock.
        g.fill(x + 7, y + 2,  x + 9,  y + 3,  0xFF3E2914);   // 12 o'clock
        g.fill(x + 7, y + 13, x + 9,  y + 14, 0xFF3E2914);   // 6 o'clock
        g.fill(x + 2, y + 7,  x + 3,  y + 9,  0xFF3E2914);   // 9 o'clock
        g.fill(x + 13, y + 7, x + 14, y + 9,  0xFF3E2914);   // 3 o'clock

        // The hand, sweeping to the reserve fraction.
        double angle = fill * 6.2831855F;
        for (int i = 0; i < 5; i++) {
            // The centre falls between pixels 7 and 8. Steps to the left or up shift one pixel, so
            // the hand leaves the 2×2 pivot symmetrically in every direction.
            int px = x + 8 + (int) Math.round(Math.sin(angle) * i)
                    - (Math.sin(angle) < 0.0 ? 1 : 0);
            int py = y + 8 - (int) Math.round(Math.cos(angle) * i)
                    - (Math.cos(angle) > 0.0 ? 1 : 0);
            g.fill(px, py, px + 1, py + 1, 0xFF2F7480);
        }
        g.fill(x + 7, y + 7, x + 9, y + 9, 0xFFE2B84E);   // centre pivot

        // Whole seconds left, right of the dial.
        g.drawString(mc.font, ((int) Math.floor(reserve)) + "s", x + 19, y + 4, 0xFFE2B84E, true);
    }
}
