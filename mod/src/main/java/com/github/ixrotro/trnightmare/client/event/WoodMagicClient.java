/*
 * Plays the client side of wood magic and lets a rider drive their own Wooden Titan. Incoming
 * packets go through handle, which adds, replaces or shortens entries in one shared static list.
 * At the AFTER_PARTICLES render stage, entries past their per-kind life are pruned. The rest are
 * drawn through VFXHelper.Firing into a single Layers batch, which is emitted with a
 * camera-relative matrix. Kinds 1 and 4 follow their target only while their age is under the
 * hold, while kinds 6, 8 and 9 re-track it every frame.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.wood.WoodenTitanEntity;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2server.WoodTitanActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Runs every wood magic effect. Effects expire on their own once their life has run out.
 *
 * <p>The bind and the dragon only <em>track</em> their target while the cast is held.
 * Once they have let go, they stay anchored to where the target stood.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class WoodMagicClient {

    /**
     * One live effect. The packet and birth tick never change, while hold, anchor, aim, height and
     * width are mutable and get overwritten by track; until then, height and width come from the
     * packet end's y and z.
     */
    private static final class Fx {
        final WoodMagicFxPacket packet;
        final long born;
        float hold;
        Vec3 anchor;
        Vec3 aim;
        float height;
        float width;

        Fx(WoodMagicFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
            // Channelled effects carry their own hold; the rest ignore it.
            this.hold = packet.duration();
            this.anchor = packet.start();
            this.aim = packet.end();
            this.height = (float) packet.end().y;
            this.width = (float) packet.end().z;
        }
    }

    /**
     * Filled by handle, and pruned and drawn by onRenderLevelStage.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    private WoodMagicClient() {}

    public static void handle(WoodMagicFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Birth is stamped in game ticks, so every age and life below is measured in ticks.
        long now = level.getGameTime();

        switch (packet.kind()) {
            case 1 -> {
                // A fresh bind of the same target replaces the previous one, so a cast
                // that is interrupted and restarted never leaves two beams behind.
                EFFECTS.removeIf(e -> e.packet.kind() == 1
                        && e.packet.targetId() == packet.targetId());
                EFFECTS.add(new Fx(packet, now));
            }

            case 2 -> {
                // Cast released early: cut every still-holding bind short.
                for (Fx e : EFFECTS) {
                    if (e.packet.kind() == 1
                            && e.packet.targetId() == packet.targetId()) {
                        // Min means a release can only shorten the hold: born 100, hold 60,
                        // released at 130 gives hold 30, so the bind lives 44 ticks and is pruned
                        // at tick 145.
                        e.hold = Math.min(e.hold, now - e.born);
                    }
                }
            }

            // The kind 14 packet is never stored itself, and it matches any stored kind by seed,
            // not just binds.
            case 14 -> {
                // End the hold of every effect sharing this seed.
                for (Fx e : EFFECTS) {
                    if (e.packet.seed() == packet.seed()) {
                        e.hold = Math.min(e.hold, now - e.born);
                    }
                }
            }

            // Unknown kinds land here too; life gives them 0, so they are pruned after about a
            // tick without drawing.
            default -> EFFECTS.add(new Fx(packet, now));
        }
    }

    /**
     * Life in ticks for the pruning check. Kinds 1, 4 and 5 depend on hold, and kind 7 adds 50
     * ticks to it, so a hold cut by kind 2 or 14 shortens them; kinds 2 and 14 are never stored.
     */
    private static float life(Fx e) {
        WoodMagicFxPacket p = e.packet;
        return switch (p.kind()) {
            case 0 -> VFXHelper.Firing.woodLanceLife(p.duration(), p.value());
            // Fourteen ticks of tail after the hold ends.
            case 1 -> e.hold + 14f;
            case 3 -> 46f;
            case 4 -> e.hold + 26f;
            case 5 -> VFXHelper.Firing.woodForestLife(e.hold);
            case 6 -> 16f;
            case 7 -> e.hold + 50f;
            case 8 -> 24f;
            case 9 -> 24f;
            case 10 -> 44f;
            case 11 -> 44f;
            case 12 -> 22f;
            case 13 -> 44f;
            default -> 0f;
        };
    }

    /** Keep a tracked target's effect on the target while it is still being held. */
    private static void track(Fx e, ClientLevel level, float partial, boolean center) {
        // A negative id means no target. A missing or dead target leaves the last anchor in place,
        // so the effect stays where the target was last seen.
        Entity target = e.packet.targetId() >= 0 ? level.getEntity(e.packet.targetId()) : null;
        if (target == null || !target.isAlive()) return;

        Vec3 pos = target.getPosition(partial);
        e.anchor = pos;
        // With center, aim sits at mid-height of the bounding box: a 1.8-tall target is aimed 0.9
        // above its feet.
        e.aim = center ? pos.add(0.0, target.getBbHeight() * 0.5, 0.0) : pos;
        e.height = target.getBbHeight();
        e.width = target.getBbWidth();
    }

    // ──────  Driving the Wooden Titan  ─

    /**
     * While riding an owned titan, the attack key is taken over by the titan: the normal
     * attack is cancelled, the hand swings and an attack action is sent to the server.
     */
    @SubscribeEvent
    public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only attack interactions are taken over; use and pick-block pass through untouched.
        if (!event.isAttack() || mc.player == null) return;
        if (!(mc.player.getVehicle() instanceof WoodenTitanEntity titan)
                || !titan.isOwnedBy(mc.player)) {
            return;
        }

        // Cancelling stops the vanilla attack, while setSwingHand keeps the arm animation.
        event.setCanceled(true);
        event.setSwingHand(true);
        PacketDistributor.sendToServer(new WoodTitanActionPacket(0));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing at this one stage only runs the effects once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, stored birth ticks would be read against another world's clock, so every
        // effect is dropped.
        if (level == null) {
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // World-space positions become camera-relative when the layers are emitted with this
        // matrix.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Pruned before drawing, with one tick of grace: a life of 16 born at 100 survives through
        // tick 117.
        EFFECTS.removeIf(e -> now - e.born > life(e) + 1f);

        for (Fx e : EFFECTS) {
            WoodMagicFxPacket p = e.packet;
            // The partial tick is added so animation moves smoothly between game ticks.
            float age = (now - e.born) + partial;

            switch (p.kind()) {

                case 1 -> {
                    // Track only while the target is still inside the cast being held.
                    if (age < e.hold) track(e, level, partial, false);
                    // The floors keep a visible bind even when the packet carried a zero or tiny
                    // size.
                    VFXHelper.Firing.woodBind(layers, null, cam, e.anchor,
                            Math.max(0.5f, e.height), Math.max(0.3f, e.width),
                            age, e.hold, p.seed());
                }

                case 4 -> {
                    if (age < e.hold) track(e, level, partial, false);
                    // The dragon runs from the packet start to the anchor; end's x is passed as an
                    // extra parameter.
                    VFXHelper.Firing.woodDragon(layers, null, cam, p.start(), e.anchor,
                            Math.max(0.5f, e.height), Math.max(0.3f, e.width), age,
                            p.value(), e.hold, (float) p.end().x, p.seed());
                }

                case 0 -> VFXHelper.Firing.woodRootLance(
                        layers, null, cam, p.start(), p.end(),
                        p.duration(), p.value(), age, p.seed());

                case 5 -> VFXHelper.Firing.woodForest(
                        layers, null, cam, p.start(), p.value(), age, e.hold, p.seed());

                case 6 -> {
                    // Lash, latch and feed re-track every frame, whatever the hold.
                    track(e, level, partial, true);
                    VFXHelper.Firing.woodLash(layers, null, cam, p.start(), e.aim, age, p.seed());
                }

                case 7 -> VFXHelper.Firing.worldTree(
                        layers, null, cam, p.start(), p.value(), age, e.hold, p.seed());

                case 3 ->
                        VFXHelper.Firing.woodCollapse(layers, null, cam, p.start(),
                                (float) p.end().y, age, p.value(), p.seed());

                case 8 -> {
                    track(e, level, partial, true);
                    VFXHelper.Firing.worldTreeLatch(layers, null, cam, p.start(), e.aim, age, p.seed());
                }

                case 9 -> {
                    track(e, level, partial, true);
                    VFXHelper.Firing.worldTreeFeed(layers, null, cam, p.start(), e.aim, age, p.seed());
                }

                case 10 ->
                        VFXHelper.Firing.worldTreeBurst(layers, null, cam, p.start(), p.end(), age, p.value(), p.seed());

                case 11 ->
                        VFXHelper.Firing.woodStomp(layers, null, cam, p.start(), age, p.value(), p.seed());

                case 12 ->
                        VFXHelper.Firing.woodPunch(layers, null, cam, p.start(), p.end(), age, p.value(), p.seed());

                case 13 ->
                        // value carries the swing, in degrees.
                        VFXHelper.Firing.woodTitan(layers, null, cam, p.start(),
                                p.value() * (float) (Math.PI / 180.0), age, 0f, 0f, -1f, false, 1f,
                                age / 44f, p.seed());

                default -> {}
            }
        }

        // Emitted into the level buffers and the batch ended here, so the effects draw this frame.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
