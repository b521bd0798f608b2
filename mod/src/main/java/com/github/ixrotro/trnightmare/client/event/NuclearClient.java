/*
 * Tracks Nuclear effect state sent by the server in per-caster maps and draws it once per frame,
 * together with effects read straight from projectile and blast entities. `handle` writes the
 * `CHARGES`, `ARRAYS` and `LOCKS` maps, keyed by caster entity id, according to the packet kind.
 * `onRenderLevelStage` draws visible entity effects, prunes expired entries from the charge and
 * circle maps, and queues every remaining charge, circle and reticle into one `VFXBuilder`. That
 * builder is emitted and flushed at the end of the pass. Logging out, or rendering with no level
 * loaded, clears all three maps.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.nuclear.GrandFlameArray;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.mysticism.NuclearFlameEffectEntity;
import com.github.ixrotro.trnightmare.entity.projectile.NuclearFlameProjectile;
import com.github.ixrotro.trnightmare.network.play2client.NuclearFxPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side renderer for the Nuclear effects: the charge at the caster's hand, the projectile's
 * sun flame, the detonation blast, the grand flame circle and the lock reticles.
 *
 * Charges, circles and locks are tracked from {@link NuclearFxPacket}s; the projectile flame and
 * the blast are drawn from their entities. Everything is drawn after particles.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "trnightmare")
public final class NuclearClient {

    private NuclearClient() {}

    /**
     * A charge entry: the packet that started it and the game tick it arrived, which is the zero
     * point of its age.
     */
    private record Fx(NuclearFxPacket packet, long born) {}

    /**
     * A grand flame circle for one caster; it stays fully visible until a kind 4 packet sets
     * `released`, then fades out over `fade` ticks.
     */
    private static final class Array {
        private final NuclearFxPacket packet;
        private final long born;
        /**
         * Minus one means the circle has not been released yet; otherwise it holds the game tick
         * of the release.
         */
        private long released = -1;
        /**
         * Total ticks from release to removal, at least 20; the last 20 of them are the closing
         * fade.
         */
        private int fade;

        private Array(NuclearFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
        }
    }

    private static final float CHARGE_RADIUS = 1.2f;
    private static final float BLAST_SCALE = 0.6f;
    private static final float BLAST_MAX_RADIUS = 36f;

    private static final Map<Integer, Fx> CHARGES = new HashMap<>();
    private static final Map<Integer, Array> ARRAYS = new HashMap<>();
    private static final Map<Integer, Map<Integer, Long>> LOCKS = new HashMap<>(); // caster -> (target -> acquired tick)

    /**
     * Each caster has at most one charge, one circle and one lock set, so a new kind 0 or kind 3
     * packet replaces that caster's earlier entry and restarts its age.
     */
    public static void handle(NuclearFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets that arrive with no level loaded are dropped, not queued.
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        int user = packet.userId();
        switch (packet.kind()) {
            case 0 -> CHARGES.put(user, new Fx(packet, now));
            case 1, 2 -> {
                CHARGES.remove(user);
                // Kind 1 also removes the caster's circle and locks; kind 2 removes only the
                // charge.
                if (packet.kind() == 1) {
                    ARRAYS.remove(user);
                    LOCKS.remove(user);
                }
            }
            case 3 -> ARRAYS.put(user, new Array(packet, now));
            case 4 -> {
                Array array = ARRAYS.get(user);
                if (array != null) {
                    array.released = now;
                    // The floor of 20 keeps the full 20-tick closing fade even for short or zero
                    // lives.
                    array.fade = Math.max(20, packet.life());
                }
                LOCKS.remove(user);
            }
            case 5 -> {
                // The new set replaces the old one, so a target missing from this packet loses its
                // reticle. A target held at tick 100 and listed again at tick 140 keeps 100 as its
                // birth, so its reticle animation does not restart.
                Map<Integer, Long> previous = LOCKS.getOrDefault(user, Map.of());
                Map<Integer, Long> locked = new HashMap<>();
                for (int id : packet.targets()) {
                    locked.put(id, previous.getOrDefault(id, now)); // already-held locks keep their birth
                }
                LOCKS.put(user, locked);
            }
            default -> {}
        }
    }

    /** Leaving a world drops all state, since the render pass does not run without a level. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        CHARGES.clear();
        ARRAYS.clear();
        LOCKS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Every effect here is drawn only in the after-particles stage, so each frame draws it
        // once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, entity ids cannot be resolved, so all tracked state is dropped.
        if (level == null) {
            CHARGES.clear();
            ARRAYS.clear();
            LOCKS.clear();
            return;
        }

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        // Effect positions are in world space; this matrix shifts them to be relative to the
        // camera.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);
        Frustum frustum = event.getFrustum();
        // Starts true when any tracked state exists; the entity loop sets it when it queues an
        // effect, and the later early return skips all buffer work when nothing was queued.
        boolean drew = !CHARGES.isEmpty() || !ARRAYS.isEmpty() || !LOCKS.isEmpty();

        // Projectile flame and blast effect: progress is derived from entity age.
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof NuclearFlameProjectile flame) {
                // A flame that has hit draws nothing. Its culling box is widened by twice its
                // width so the glow around it is not cut off at the screen edge.
                if (!flame.hasHit() && frustum.isVisible(flame.getBoundingBoxForCulling().inflate(flame.getBbWidth() * 2.0))) {
                    float age = flame.tickCount + partial;
                    Vec3 center = flame.getPosition(partial).add(0, flame.getBbHeight() * 0.5, 0);
                    Entity owner = flame.getOwner();
                    // The third argument ramps the flame from 0 to full over its first 3 ticks of
                    // age.
                    vfx.time(age).seed(flame.getId() * 31L)
                            .effects().nuclearSun(center, flame.getBbWidth() * 0.4f,
                                    Mth.clamp(age / 3f, 0f, 1f), SpellCosmeticsClient.nuclear(owner == null ? -1 : owner.getId()));
                    drew = true;
                }
            } else if (e instanceof NuclearFlameEffectEntity blast) {
                // The display radius is scaled by 0.6 and kept within 2 to 36 blocks: 10 gives 6,
                // 100 gives 36 and 2 gives 2.
                float radius = Math.min(BLAST_MAX_RADIUS, Math.max(2.0F, blast.getDisplayRadius() * BLAST_SCALE));
                if (!frustum.isVisible(blast.getBoundingBoxForCulling().inflate(radius * 2.6))) {
                    continue;
                }
                vfx.seed(blast.getId() * 131L)
                        .effects().nuclearDetonation(blast.getPosition(partial),
                                blast.tickCount + partial, 70f, radius,
                                VFXHelper.Colors.nuclear(blast.getPalette()));
                drew = true;
            }
        }
        if (!drew) {
            return;
        }

        // Charge flames for each caster that is channeling.
        CHARGES.values().removeIf(entry -> {
            // An entry is removed once its caster is gone or dead, or past its timeout of life +
            // perLevel × maxLevel + 600 ticks. For life 20 and extra 0x35, the timeout is 20 + 3 ×
            // 5 + 600 = 635 ticks.
            Entity target = level.getEntity(entry.packet().userId());
            return !(target instanceof LivingEntity living) || !living.isAlive()
                    || now - entry.born() > entry.packet().life() + (long) (entry.packet().extra() >> 4) * (entry.packet().extra() & 0xF) + 600L;
        });

        for (Fx fx : CHARGES.values()) {
            if (!(level.getEntity(fx.packet().userId()) instanceof LivingEntity user)) {
                continue;
            }
            NuclearFxPacket packet = fx.packet();
            float age = now - fx.born() + partial;
            int castTime = Math.max(1, packet.life());
            // `extra` packs the ticks per level in its upper bits and the maximum level in its low
            // four bits; both are floored at 1 here.
            int perLevel = Math.max(1, packet.extra() >> 4);
            int maxLevel = Math.max(1, packet.extra() & 0x0F);
            float scale = user.getBbHeight() / 1.8f;

            float charge = Mth.clamp(age / castTime, 0f, 1f);
            // With castTime 20, perLevel 3 and maxLevel 5, age 26 gives level min(5, 6/3 + 1) = 3;
            // the level stays 1 while age is below castTime.
            int levelNow = age < castTime ? 1 : Math.min(maxLevel, (int) ((age - castTime) / perLevel) + 1);
            // The phase is -1 while the cast is still charging. After that it counts tenths of
            // ticks since the current level began: at age 26 it is (6 − 2×3)/10 = 0.
            float levelPhase = age < castTime ? -1f : (age - castTime - (levelNow - 1) * perLevel) / 10f;
            // Each charge level widens the flames.
            float radius = CHARGE_RADIUS * scale * (1f + (levelNow - 1) * 0.22f);
            Vec3 point = GrandFlameArray.chargePoint(user.getEyePosition(partial), user.getViewVector(partial), scale);
            vfx.time(now + partial).seed(packet.seed())
                    .effects().nuclearCharge(point, charge, levelPhase, radius,
                            SpellCosmeticsClient.nuclear(packet.userId()));
        }

        // Grand flame circles: dropped when the caster is gone, the fade ends or they time out.
        ARRAYS.values().removeIf(entry -> {
            // A circle is removed once its caster is gone or dead, or its fade has run out after
            // release. An unreleased circle times out 1200 ticks past its life.
            Entity target = level.getEntity(entry.packet.userId());
            return !(target instanceof LivingEntity living) || !living.isAlive()
                    || (entry.released >= 0 && now - entry.released > entry.fade)
                    || (entry.released < 0 && now - entry.born > entry.packet.life() + 1200L);
        });
        for (Array array : ARRAYS.values()) {
            if (!(level.getEntity(array.packet.userId()) instanceof LivingEntity user)) {
                continue;
            }
            float age = now - array.born + partial;
            float alpha = 1f;
            if (array.released >= 0) {
                float since = now - array.released + partial;
                // With fade 40, alpha stays 1 for 20 ticks after release; at 30 ticks it is 1 −
                // 10/20 = 0.5, and at 40 ticks it is 0.
                alpha = 1f - Mth.clamp((since - (array.fade - 20)) / 20f, 0f, 1f); // 20-tick closing
            }
            Vec3 look = user.getViewVector(partial);
            Vec3 center = GrandFlameArray.toWorld(user.getEyePosition(partial), look,
                    user.getViewXRot(partial), user.getViewYRot(partial), GrandFlameArray.centerOffset());
            vfx.time(now + partial).seed(array.packet.seed())
                    .effects().grandFlameCircle(center, look, age, 5.0f, alpha);
        }

        // Lock reticles on the targets each caster is holding.
        for (Map.Entry<Integer, Map<Integer, Long>> caster : LOCKS.entrySet()) {
            // Reticles use the caster's palette. Lock sets are never pruned here, so a dead or
            // missing target is only skipped.
            int[] pal = SpellCosmeticsClient.nuclear(caster.getKey());
            for (Map.Entry<Integer, Long> lock : caster.getValue().entrySet()) {
                Entity target = level.getEntity(lock.getKey());
                if (!(target instanceof LivingEntity living) || !living.isAlive()) {
                    continue;
                }
                Vec3 center = living.getPosition(partial).add(0, living.getBbHeight() * 0.55, 0);
                // The reticle is 0.9 × the target's larger box dimension, with a floor of 0.9
                // blocks.
                float size = Math.max(0.9f, Math.max(living.getBbWidth(), living.getBbHeight()) * 0.9f);
                // The reticle's age counts from the tick the lock was first acquired.
                vfx.time(now + partial).seed(lock.getKey())
                        .effects().nuclearReticle(center, now - lock.getValue() + partial, size, 1f, pal);
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Everything queued this frame is emitted into the level buffers in a single pass, then
        // flushed.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
