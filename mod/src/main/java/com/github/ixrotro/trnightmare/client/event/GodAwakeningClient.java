package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.GodAwakeningFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client rendering and sounds for the two God Awakenings, animated locally from one {@link GodAwakeningFxPacket}
 * and anchored on the user's live position when the user is loaded.
 *
 * <p>A user in first person sees their own awakening at {@link #OWN_ALPHA}; everyone else sees it full strength.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class GodAwakeningClient {

    private static final float OWN_ALPHA = 0.4f;

    private static final class Fx {
        private final GodAwakeningFxPacket packet;
        private final long born;
        /**
         * Set once the peak sounds have played, so they never repeat for this effect.
         */
        private boolean peaked;

        private Fx(GodAwakeningFxPacket packet, long born) { this.packet = packet; this.born = born; }
    }

    private static final List<Fx> ACTIVE = new ArrayList<>();

    private GodAwakeningClient() {}

    public static void handle(GodAwakeningFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // One vision at a time per user — a new awakening replaces any still on that entity.
        ACTIVE.removeIf(fx -> fx.packet.userId() == packet.userId());
        ACTIVE.add(new Fx(packet, level.getGameTime()));
        // Partial 1 gives the user's position at the current tick.
        Vec3 at = anchor(level, packet, 1f);
        // Opening sounds (the peak sounds are played from onClientTick).
        if (packet.kind() == 0) {
            play(level, at, SoundEvents.BEACON_ACTIVATE, 2.0f, 0.7f);
            play(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6f, 0.6f);
            play(level, at, SoundEvents.BEACON_AMBIENT, 2.0f, 1.4f);
        } else {
            play(level, at, SoundEvents.PORTAL_TRIGGER, 1.2f, 0.55f);
            play(level, at, SoundEvents.WARDEN_HEARTBEAT, 2.0f, 0.5f);
            play(level, at, SoundEvents.WITHER_AMBIENT, 1.2f, 0.45f);
        }
    }

    /**
     * Peak sounds, played at the anchor once an effect is 34 ticks old.
     */
    private static void peak(ClientLevel level, Fx fx) {
        Vec3 at = anchor(level, fx.packet, 1f);
        if (fx.packet.kind() == 0) {
            play(level, at, SoundEvents.TOTEM_USE, 1.4f, 1.15f);
            play(level, at, SoundEvents.BEACON_POWER_SELECT, 2.0f, 0.6f);
            play(level, at, SoundEvents.PLAYER_LEVELUP, 1.2f, 0.5f);
        } else {
            play(level, at, SoundEvents.WARDEN_SONIC_BOOM, 2.0f, 0.6f);
            play(level, at, SoundEvents.WITHER_SPAWN, 1.0f, 0.8f);
            play(level, at, SoundEvents.WARDEN_ROAR, 1.2f, 0.6f);
        }
    }

    /** Plays a local sound at the given point. */
    private static void play(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /** The user's interpolated position when the user is loaded, else the position sent in the packet. */
    private static Vec3 anchor(ClientLevel level, GodAwakeningFxPacket packet, float partial) {
        Entity ent = level.getEntity(packet.userId());
        // Any loaded user is followed, alive or not.
        return ent != null ? ent.getPosition(partial) : packet.pos();
    }

    private static boolean isFirstPerson(Minecraft mc, Entity ent) {
        // Only the camera entity in a first-person camera mode counts, so the same player in third
        // person sees full strength.
        return ent == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) { ACTIVE.clear(); return; }
        long now = level.getGameTime();
        // Effects last 72 ticks. Expired ones are removed before the peak check, so they never
        // play a late peak.
        ACTIVE.removeIf(fx -> (now - fx.born) > 72.0f);
        // Play the peak sounds once per effect.
        for (Fx fx : ACTIVE) {
            // Fires on the first tick at which the age has reached 34, so a skipped tick delays
            // the peak rather than losing it.
            if (!fx.peaked && (now - fx.born) >= 34.0f) {
                fx.peaked = true;
                peak(level, fx);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Losing the level drops all effects here as well as on tick.
        if (level == null) { ACTIVE.clear(); return; }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f cameraRelative = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);

        VFXBuilder b = VFXBuilder.create().matrix(cameraRelative).camera(camPos);
        for (Fx fx : ACTIVE) {
            GodAwakeningFxPacket p = fx.packet;
            // Age in fractional ticks; for example, 10 ticks old at partial 0.25 gives 10.25.
            float age = (now - fx.born) + partial;
            Entity ent = level.getEntity(p.userId());
            Vec3 userPos = ent != null ? ent.getPosition(partial) : p.pos();
            float bb = ent != null ? ent.getBbHeight() : 1.8f;
            // Own first-person view is transparent so the body stays readable; everyone else is full strength.
            float alpha = (ent != null && isFirstPerson(mc, ent)) ? OWN_ALPHA : 1f;

            // One builder serves every effect. Time and seed are reset for each effect, and the
            // seed comes from the packet rather than the local clock.
            VFXBuilder.Effects e = b.time(now + partial).seed(p.seed()).effects();
            if (p.kind() == 0) e.holyGodAwakening(userPos, age, bb, alpha);
            else e.evilGodAwakening(userPos, age, bb, alpha);
        }
        MultiBufferSource.BufferSource buf = VFXHelper.Layers.levelBuffers();
        // Everything is emitted once after the loop, then flushed.
        b.emit(buf, cameraRelative);
        b.flush(buf);
    }
}
