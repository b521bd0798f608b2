/*
 * Turns effect packets into short-lived client visuals: flying bullets, their impact explosions, a
 * charge glow at the user's hand and a released burst. handle sorts each packet by kind into one
 * of four static collections and stamps it with the game time it arrived. Once per frame after
 * particles, the render hook drops expired entries, queues the rest into one VFXBuilder and
 * flushes it. All four collections are emptied whenever no level is loaded.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.KillingArtsFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class KillingArtsClient {
    private static final float MUZZLE_LIFE = 4f, HIT_LIFE = 10f, BULLET_SIZE = 0.28f;
    /**
     * Keyed by bullet id so that a hit packet can remove the matching bullet in flight.
     */
    private static final Map<Integer, Shot> BULLETS = new HashMap<>();
    private static final List<Shot> HITS = new ArrayList<>(), CHARGES = new ArrayList<>(), BURSTS = new ArrayList<>();
    private KillingArtsClient() {}
    /**
     * Each age below is computed as now minus born plus the partial tick.
     */
    private record Shot(KillingArtsFxPacket packet, long born) {}

    /**
     * Places the hand 0.65 blocks ahead of the eye along the look vector, then offsets it sideways
     * by the interpolated body yaw and downward; both offsets scale with entity size against 0.6
     * wide and 1.8 tall, so a default player gets 0.32 sideways and 0.30 down.
     */
    private static Vec3 fist(LivingEntity user, float partial) {
        Vec3 look = user.getViewVector(partial);
        float yawRad = Mth.lerp(partial, user.yBodyRotO, user.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yawRad), 0, -Mth.sin(yawRad)).scale(0.32 * user.getBbWidth() / 0.6);
        return user.getEyePosition(partial).add(look.scale(0.65)).add(right).add(0, -0.30 * user.getBbHeight() / 1.8, 0);
    }

    public static void handle(KillingArtsFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // Kind 0 starts a bullet, 1 ends it with a hit, 2 starts a charge and 3 releases it as a
        // burst; other kinds are ignored. Kinds 2 and 3 both drop the user's previous charge, so
        // each user has at most one.
        if (packet.kind() == 0) BULLETS.put(packet.bulletId(), new Shot(packet, now));
        else if (packet.kind() == 1) { BULLETS.remove(packet.bulletId()); HITS.add(new Shot(packet, now)); }
        else if (packet.kind() == 2) { CHARGES.removeIf(s -> s.packet().userId() == packet.userId()); CHARGES.add(new Shot(packet, now)); }
        else if (packet.kind() == 3) { CHARGES.removeIf(s -> s.packet().userId() == packet.userId()); BURSTS.add(new Shot(packet, now)); }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) { BULLETS.clear(); HITS.clear(); CHARGES.clear(); BURSTS.clear(); return; }
        if (BULLETS.isEmpty() && HITS.isEmpty() && CHARGES.isEmpty() && BURSTS.isEmpty()) return;
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);
        // Bullets get one tick of slack past their life. Each is drawn at pos plus velocity times
        // age, so velocity is per tick: at age 2.5 with velocity (0,0,1) it sits 2.5 blocks ahead.
        BULLETS.values().removeIf(s -> now - s.born() > s.packet().life() + 1);
        for (Shot shot : BULLETS.values()) {
            KillingArtsFxPacket bullet = shot.packet();
            float age = (now - shot.born()) + partial;
            vfx.time(now + partial).seed(bullet.seed());
            vfx.effects().brilliantFlame(bullet.pos().add(bullet.velocity().scale(age)), bullet.velocity(), BULLET_SIZE, 1f);
            // The muzzle flame fades over the first 4 ticks; at age 2 both its size (0.11) and its
            // last argument (0.5) are halved.
            if (age < MUZZLE_LIFE) vfx.effects().fistFlame(bullet.pos(), 0.22f * (1f - age / MUZZLE_LIFE), 1f - age / MUZZLE_LIFE);
        }
        HITS.removeIf(s -> now - s.born() > HIT_LIFE);
        for (Shot shot : HITS) vfx.time(now + partial).seed(shot.packet().bulletId())
                .effects().flameExplosion(shot.packet().pos(), (now - shot.born()) + partial, HIT_LIFE, 1.3f, false);
        CHARGES.removeIf(s -> now - s.born() > s.packet().life() + 2);
        // A charge whose user isn't loaded is skipped but stays queued until two ticks past its
        // life.
        for (Shot charge : CHARGES) if (level.getEntity(charge.packet().userId()) instanceof LivingEntity user) {
            float age = (now - charge.born()) + partial, scale = user.getBbHeight() / 1.8f;
            // Progress rises from 0 to 1 over the packet life and then holds at 1; the max of 1
            // prevents division by a zero life.
            vfx.time(now + partial).seed(charge.packet().seed()).effects()
                    .draconicCharge(fist(user, partial), Math.min(1f, age / Math.max(1, charge.packet().life())), 0.45f * scale,
                            SpellCosmeticsClient.draconic(user.getId()));
        }
        BURSTS.removeIf(s -> now - s.born() > s.packet().life());
        for (Shot burst : BURSTS) {
            KillingArtsFxPacket packet = burst.packet();
            vfx.time(now + partial).seed(packet.seed())
                    .effects().draconicBurst(packet.pos(), packet.velocity(), (now - burst.born()) + partial, packet.life(),
                            (float) packet.velocity().length(), SpellCosmeticsClient.draconic(packet.userId()));
        }
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Emitting writes the queued effects into the level buffers, and flush then draws them.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
