/*
 * Keeps a list of live effects built from PersephoneFxPacket, each stamped with the game time it
 * arrived and a tick lifetime, and draws them in the AFTER_PARTICLES pass. handle treats kind 0 as
 * a stop for a running stream, lets a re-fire of a stream kind lengthen the live one, and appends
 * everything else. Each frame the render pass prunes expired effects, moves following kinds to
 * their entity's current position, and dispatches by kind to a VFXHelper.Firing method before
 * emitting and ending the batch.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.PersephoneFxPacket;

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
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/// Everything client-side of Persephone: the effects of PersephoneFxPacket fired through the
/// shared VFX layers. Following kinds are re-anchored to their live entity so they ride
/// along, and a re-fire of a stream extends the running one instead of stacking.
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class PersephoneClient {
    private PersephoneClient() {}

    /// One live effect; for streams, `kind` is the channel a re-fire on the same entity
    /// extends.
    private static final class Fx {
        final int entityId, kind;
        final Vec3 anchor, target;
        final float size, power;
        final long seed, born;
        /**
         * Mutable because stops, re-fires and a lost caster all rewrite it relative to born.
         */
        int life;
        // live anchoring: last-known-or-current feet + height.
        @Nullable Vec3 feet;
        /**
         * Starts as size floored at 0.5; for following kinds other than 9 it is replaced by the
         * live entity's height.
         */
        double height;

        Fx(PersephoneFxPacket p, int life, long now) {
            this.entityId = p.entityId();
            this.kind = p.kind();
            this.anchor = new Vec3(p.x(), p.y(), p.z());
            this.target = new Vec3(p.tx(), p.ty(), p.tz());
            this.size = p.size();
            this.power = p.power();
            this.seed = p.seed();
            this.born = now;
            this.life = life;
            this.height = Math.max(0.5f, p.size());
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();

    /**
     * Kinds 5 and 9 can be extended by a re-fire and cut short by a kind 0 stop.
     */
    private static boolean stream(int kind) {
        return kind == 9 || kind == 5;
    }

    /**
     * These kinds take their entity's interpolated position every frame while it is alive.
     */
    private static boolean follows(int kind) {
        return kind == 9 || kind == 5
                || kind == 3 || kind == 10;
    }

    /**
     * Several kinds use a fixed lifetime whatever the packet says; the rest use the packet life
     * floored at 1.
     */
    private static int life(PersephoneFxPacket p) {
        return switch (p.kind()) {
            case 1, 2 -> 24;
            case 3 -> 36;
            case 4 -> 30;
            case 7 -> 24;
            case 8 -> 14;
            case 10 -> 30;
            default -> Math.max(1, p.life());
        };
    }

    public static void handle(PersephoneFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        int id = packet.entityId();
        int kind = packet.kind();
        if (kind == 0) {
            // stops the stream kind carried in `power`, leaving 12 ticks to fade out
            int stopped = Math.round(packet.power());
            for (Fx fx : EFFECTS) {
                if (fx.entityId == id && fx.kind == stopped) {
                    fx.life = (int) Math.min(fx.life, now - fx.born + 12);
                }
            }
            return;
        }
        if (stream(kind)) {
            for (Fx fx : EFFECTS) { // a re-fire extends the same stream, not stacking
                // Only a stream that is still live matches. The new life is the elapsed ticks plus
                // the packet life, so a re-fire at age 40 with life 60 runs until age 100. This
                // can shorten the stream as well as extend it.
                if (fx.entityId == id && fx.kind == kind && now - fx.born <= fx.life) {
                    fx.life = (int) (now - fx.born) + Math.max(1, packet.life());
                    return;
                }
            }
        }
        EFFECTS.add(new Fx(packet, life(packet), now));
    }

    // --- the world layer -------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        // Effects are dropped when there is no level to take game time from.
        if (level == null) { EFFECTS.clear(); return; }
        if (EFFECTS.isEmpty()) return;
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Also drops effects born after now. With born 100 and life 24, an effect draws through
        // game time 124 and is removed at 125.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life);
        for (Fx fx : EFFECTS) {
            float age = now - fx.born + partial;
            // live anchoring: following kinds track their entity; others stay at their anchor.
            if (follows(fx.kind)) {
                Entity entity = level.getEntity(fx.entityId);
                // A dead or unloaded entity leaves feet at its last known value. A stream that has
                // been seen before then gets at most 10 more ticks, so it fades where the caster
                // was last.
                if (entity != null && entity.isAlive()) {
                    fx.feet = entity.getPosition(partial);
                    // Kind 9 keeps the size-based height from construction.
                    if (fx.kind != 9) fx.height = entity.getBbHeight();
                } else if (fx.feet != null && stream(fx.kind)) {
                    fx.life = Math.min(fx.life, (int) age + 10); // caster gone: show the fade.
                }
            }
            // Non-following kinds, and followers whose entity has never been seen alive, draw at
            // the packet anchor.
            Vec3 feet = fx.feet != null ? fx.feet : fx.anchor;
            switch (fx.kind) {
                case 1 -> VFXHelper.Firing.songbirdSummon(layers, null,
                        cam, fx.anchor, Math.round(fx.power), false, age, fx.seed);
                case 2 -> VFXHelper.Firing.songbirdSummon(layers,
                        null, cam, fx.anchor, Math.round(fx.power), true, age, fx.seed);
                case 9 -> VFXHelper.Firing.summerFever(layers, null, cam,
                        feet, fx.size, age, fx.life, fx.seed);
                case 5 -> VFXHelper.Firing.summerGuest(layers, null, cam,
                        feet, fx.height, age, fx.life);
                case 10 -> VFXHelper.Firing.summerMelody(layers, null,
                        cam, feet, fx.height, age, fx.seed);
                case 7 -> VFXHelper.Firing.summerSplash(layers, null,
                        cam, fx.anchor, fx.size, age, fx.seed);
                case 6 -> VFXHelper.Firing.summerSoundwave(layers,
                        null, cam, fx.anchor, fx.target, fx.power, age, fx.seed);
                case 8 -> VFXHelper.Firing.songbirdCall(layers, null, cam,
                        fx.anchor, fx.target, Math.round(fx.power), age, fx.seed);
                case 4 -> VFXHelper.Firing.summerLeap(layers, null, cam,
                        fx.anchor, fx.target, fx.height, age, fx.seed);
                case 3 -> VFXHelper.Firing.summerMidsummer(layers,
                        null, cam, feet, fx.height, age, fx.seed);
                default -> {}
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        // Ends the batch on the level buffers once every effect has been emitted.
        VFXHelper.Layers.endBatch(buffers);
    }
}
