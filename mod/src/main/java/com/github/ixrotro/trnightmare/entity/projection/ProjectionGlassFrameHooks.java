/*
 * Manages projection glass frame entities on the server in response to NeoForge effect and death
 * events. When the effect is added, ensureFrame links the host to one frame through a UUID kept in
 * the host's persistent data. It reuses a stored or nearby frame before spawning a new one. When
 * the effect is removed, expires, or the host dies, the glass end effect may play, then
 * removeFrameFor clears the stored UUID and discards the frame.
 */
package com.github.ixrotro.trnightmare.entity.projection;

import com.github.ixrotro.trnightmare.effect.ProjectionGlassBreakEffects;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class ProjectionGlassFrameHooks {

    /**
     * Persistent-data key on the host that holds its frame's UUID.
     */
    public static final String HOST_FRAME_UUID_KEY = "trnightmare_projection_glass_frame";

    /** Search radius for reattaching orphan frames. */
    private static final double FRAME_SEARCH_PADDING = 64.0D;

    private ProjectionGlassFrameHooks() {
    }

    /**
     * Runs only on the server and only while the host has the effect. It tries the stored UUID,
     * then an area search, then a spawn, so a call adds no second frame when an existing one is
     * found.
     */
    public static void ensureFrame(LivingEntity host) {
        if (host.level().isClientSide() || !(host.level() instanceof ServerLevel sl)) {
            return;
        }
        MobEffectInstance inst = host.getEffect(NightmareMobEffects.PROJECTION_GLASS);
        if (inst == null) {
            return;
        }

        CompoundTag data = host.getPersistentData();
        if (data.hasUUID(HOST_FRAME_UUID_KEY)) {
            UUID id = data.getUUID(HOST_FRAME_UUID_KEY);
            Entity e = sl.getEntity(id);
            // A live frame under the stored UUID is pointed at this host again. If that frame is
            // gone, the stale key stays and is overwritten by the adopt or spawn below.
            if (e instanceof ProjectionGlassFrameEntity frame && frame.isAlive()) {
                frame.setHostUuid(host.getUUID());
                return;
            }
        }

        // The search box is the host's box grown by 64 blocks in each direction. The first frame
        // found that already names this host is adopted and its UUID is stored.
        AABB search = host.getBoundingBox().inflate(FRAME_SEARCH_PADDING);
        List<ProjectionGlassFrameEntity> orphans = host.level().getEntitiesOfClass(
                ProjectionGlassFrameEntity.class,
                search,
                f -> host.getUUID().equals(f.getHostUuid()));
        if (!orphans.isEmpty()) {
            ProjectionGlassFrameEntity frame = orphans.get(0);
            data.putUUID(HOST_FRAME_UUID_KEY, frame.getUUID());
            return;
        }

        spawnFrame(sl, host);
    }

    public static void removeFrameFor(LivingEntity host) {
        if (host.level().isClientSide() || !(host.level() instanceof ServerLevel sl)) {
            return;
        }
        CompoundTag data = host.getPersistentData();
        if (!data.hasUUID(HOST_FRAME_UUID_KEY)) {
            return;
        }
        UUID id = data.getUUID(HOST_FRAME_UUID_KEY);
        // The key is removed before the lookup, so it is cleared even when the frame is not
        // loaded. A frame left behind discards itself once its host lacks the effect or cannot be
        // found.
        data.remove(HOST_FRAME_UUID_KEY);
        Entity e = sl.getEntity(id);
        if (e instanceof ProjectionGlassFrameEntity frame) {
            frame.discard();
        }
    }

    /**
     * The frame starts at the host's feet facing the host's body yaw; after that, frame.tick keeps
     * it in place.
     */
    private static void spawnFrame(ServerLevel level, LivingEntity host) {
        ProjectionGlassFrameEntity frame = NightmareEntityTypes.PROJECTION_GLASS_FRAME.get().create(level);
        if (frame == null) {
            return;
        }
        frame.setHostUuid(host.getUUID());
        frame.moveTo(host.getX(), host.getY(), host.getZ(), host.yBodyRot, 0.0F);
        level.addFreshEntity(frame);
        host.getPersistentData().putUUID(HOST_FRAME_UUID_KEY, frame.getUUID());
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        MobEffectInstance inst = event.getEffectInstance();
        // Ignores null instances and every other effect.
        if (inst == null || !inst.is(NightmareMobEffects.PROJECTION_GLASS)) {
            return;
        }
        ensureFrame(event.getEntity());
    }

    @SubscribeEvent
    public static void onEffectRemove(MobEffectEvent.Remove event) {
        if (!event.getEffect().is(NightmareMobEffects.PROJECTION_GLASS.getKey())) {
            return;
        }
        LivingEntity host = event.getEntity();
        // The end effect plays only if the host still reports the effect when the event fires; the
        // frame is removed either way.
        if (!host.level().isClientSide() && host.hasEffect(NightmareMobEffects.PROJECTION_GLASS)) {
            ProjectionGlassBreakEffects.playGlassEnd(host);
        }
        removeFrameFor(host);
    }

    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null || !inst.is(NightmareMobEffects.PROJECTION_GLASS)) {
            return;
        }
        LivingEntity host = event.getEntity();
        if (!host.level().isClientSide() && host.hasEffect(NightmareMobEffects.PROJECTION_GLASS)) {
            ProjectionGlassBreakEffects.playGlassEnd(host);
        }
        removeFrameFor(host);
    }

    /**
     * Fires for every living death. removeFrameFor does nothing for hosts with no stored frame
     * UUID.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity host = event.getEntity();
        if (!host.level().isClientSide() && host.hasEffect(NightmareMobEffects.PROJECTION_GLASS)) {
            ProjectionGlassBreakEffects.playGlassEnd(host);
        }
        removeFrameFor(host);
    }
}
