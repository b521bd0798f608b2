/*
 * Server packets feed two separate pieces of state. handleState replaces the frozen-entity map,
 * which maps entity id to the game time it was first seen frozen, and queues ripples for released
 * entities. handleLock sets or clears the caster lock. The pre client tick clears everything on a
 * level change, drops frozen entries after 40 ticks without a state packet, counts down the lock's
 * ttl and drains queued key clicks. The input, scroll and player tick listeners act only while the
 * lock flags allow, and the render listener draws marks and ripples after particles.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.TimestopLockPacket;
import com.github.ixrotro.trnightmare.network.play2client.TimestopStatePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side TimeMagic freeze presentation and the caster control lock.
 *
 * <p>Frozen entities render as a world-space time-frozen mark drawn through
 * VFXHelper. A small ripple plays wherever a freeze releases.
 *
 * <p>While locked, local movement input is zeroed and queued hotbar, drop and
 * swap clicks are swallowed; a pinned local player is additionally held at
 * the server-provided anchor with no motion.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class TimestopFreezeClient {

    /**
     * A 64-block radius, squared to compare against squared distances.
     */
    private static final double MARK_RANGE_SQR = 64.0 * 64.0;
    private static final int MAX_MARKS = 96;
    private static final int MAX_RIPPLES = 64;
    /** Frozen entries are dropped when no state update arrived for this long. */
    private static final int STATE_STALE_TICKS = 40;

    private record Ripple(Vec3 feet, float width, float height, long born, long seed) {
    }

    /**
     * Maps entity id to the game time at which it first appeared frozen; marks take their
     * animation age from this value.
     */
    private static final Map<Integer, Long> FROZEN = new HashMap<>();
    private static final List<Ripple> RIPPLES = new ArrayList<>();
    @Nullable
    private static ClientLevel lastLevel;
    /**
     * Game time of the last state packet accepted for the current dimension.
     */
    private static long lastState;

    // ── Caster lock ──
    private static boolean locked;
    private static boolean pinned;
    private static boolean blockInput;
    private static Vec3 anchor = Vec3.ZERO;
    /**
     * Client ticks left before the lock lapses on its own if no unlock packet arrives.
     */
    private static int ttl;

    private TimestopFreezeClient() {
    }

    public static void handleLock(TimestopLockPacket packet) {
        if (!packet.locked()) {
            unlock();
            return;
        }
        locked = true;
        pinned = packet.pinned();
        blockInput = packet.blockInput();
        anchor = packet.anchor();
        // With ttl 1, the lock is released on the next client tick, because the countdown
        // decrements before testing.
        ttl = Math.max(1, packet.ttl());
    }

    public static void handleState(TimestopStatePacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets for another dimension, or arriving with no level loaded, are ignored.
        if (level == null || !level.dimension().location().equals(packet.dimensionId())) {
            return;
        }
        long now = level.getGameTime();
        lastState = now;

        Map<Integer, Long> next = new HashMap<>();
        for (int id : packet.frozen()) {
            // Ids still frozen keep their original start time, so their mark animation does not
            // restart; new ids start now, and ids absent from the packet are dropped by the
            // replace below.
            next.put(id, FROZEN.getOrDefault(id, now));
        }
        FROZEN.clear();
        FROZEN.putAll(next);

        for (int id : packet.released()) {
            Entity entity = level.getEntity(id);
            // Ripples are added only for loaded, living entities; once 64 are queued, further
            // releases are silently skipped.
            if (entity != null && entity.isAlive() && RIPPLES.size() < MAX_RIPPLES) {
                RIPPLES.add(new Ripple(entity.position(), entity.getBbWidth(), entity.getBbHeight(),
                        now, id * 31L + now));
            }
        }
    }

    /** True while the local player is under the freeze lock. */
    public static boolean isLocalPlayerLocked() {
        return locked;
    }

    private static void unlock() {
        locked = false;
        pinned = false;
        blockInput = false;
        ttl = 0;
    }

    private static void clearAll() {
        unlock();
        FROZEN.clear();
        RIPPLES.clear();
    }

    private static boolean blocking() {
        return locked && blockInput;
    }

    /** The pin applies only to the local, non-riding client player. */
    private static boolean pinsLocal(Player player) {
        return locked && pinned && player.level().isClientSide()
                && player == Minecraft.getInstance().player && !player.isPassenger();
    }

    // ── Caster lock upkeep ──

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Any level change, including to or from null, wipes all state and skips the rest of this
        // tick. Because lastLevel starts null, entering a world also triggers a wipe.
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            clearAll();
            return;
        }
        // Frozen marks vanish if the server stops sending state for more than STATE_STALE_TICKS
        // game ticks.
        if (mc.level != null && !FROZEN.isEmpty()
                && mc.level.getGameTime() - lastState > STATE_STALE_TICKS) {
            FROZEN.clear();
        }
        if (!locked) {
            return;
        }
        LocalPlayer player = mc.player;
        // Thanks to short-circuiting, ttl is decremented only when the player checks pass; any
        // failed check unlocks anyway.
        if (player == null || player.isDeadOrDying() || player.isRemoved() || --ttl <= 0) {
            unlock();
            return;
        }
        // Swallow queued hotbar, drop and swap clicks only while no screen is open.
        if (blockInput && mc.screen == null) {
            // Each loop drains every queued press, so clicks made during the lock never fire
            // afterwards.
            for (KeyMapping k : mc.options.keyHotbarSlots) {
                while (k.consumeClick()) {
                }
            }
            while (mc.options.keyDrop.consumeClick()) {
            }
            while (mc.options.keySwapOffhand.consumeClick()) {
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
        // Resetting lastLevel means the first tick in the next world sees a change and clears
        // again.
        lastLevel = null;
    }

    // ── Caster input suppression ──

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!blocking()) {
            return;
        }
        Input input = event.getInput();
        // Both the analog impulses and the key flags are cleared, so neither movement nor sneaking
        // or jumping gets through.
        input.forwardImpulse = 0f;
        input.leftImpulse = 0f;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (blocking()) {
            // Cancels attack, use and pick actions without playing the hand swing.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        if (blocking() && Minecraft.getInstance().screen == null) {
            event.setCanceled(true);
        }
    }

    // ── Caster position pin ──

    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        if (pinsLocal(player)) {
            // Zeroing motion before the tick keeps the physics step from moving the player; the
            // post tick then snaps any remaining drift back.
            player.setDeltaMovement(Vec3.ZERO);
            player.setSprinting(false);
        }
    }

    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (!pinsLocal(player)) {
            return;
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0f;
        // Keep client prediction at the anchor.
        if (player.position().distanceToSqr(anchor) > 1.0e-6) {
            player.setPos(anchor);
        }
    }

    // ── Frozen marks and release ripples ──

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || (FROZEN.isEmpty() && RIPPLES.isEmpty())) {
            return;
        }

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Translating by minus the camera lets callers pass absolute world positions that render
        // relative to the camera.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        Entity viewer = mc.getCameraEntity();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();

        int drawn = 0;
        for (Map.Entry<Integer, Long> entry : FROZEN.entrySet()) {
            // At most 96 marks are drawn; HashMap iteration order decides which ones are skipped
            // beyond that.
            if (drawn >= MAX_MARKS) {
                break;
            }
            Entity entity = level.getEntity(entry.getKey());
            // Non-living, dead and invisible entities are skipped, as is the camera entity's own
            // body in first person.
            if (!(entity instanceof LivingEntity)
                    || !entity.isAlive() || entity.isInvisible()
                    || entity == viewer && firstPerson
                    || TimeMagicClient.isLockShown(entity.getId())) {
                continue; // skipped when TimeMagicClient already shows a lock for it
            }
            // Anchor at the interpolated render position so the mark follows the model.
            Vec3 feet = entity.getPosition(partial);
            if (feet.distanceToSqr(cam) > MARK_RANGE_SQR) {
                continue;
            }
            VFXHelper.Firing.timeFrozenMark(layers, world, cam, feet,
                    entity.getBbWidth(), entity.getBbHeight(),
                    (now - entry.getValue()) + partial, entity.getId() * 7919L);
            drawn++;
        }

        // Ripples older than 13 ticks, or stamped in the future after game time went backwards,
        // are removed before drawing.
        RIPPLES.removeIf(r -> now - r.born() > 13f || now < r.born());
        for (Ripple ripple : RIPPLES) {
            float age = (now - ripple.born()) + partial;
            VFXHelper.Firing.timeResumeRipple(layers, world, cam, ripple.feet(),
                    ripple.width(), ripple.height(), age, ripple.seed());
        }

        // All queued layer geometry is emitted into the shared buffer source and flushed
        // immediately.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
