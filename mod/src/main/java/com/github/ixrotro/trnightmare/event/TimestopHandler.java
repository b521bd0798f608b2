package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareTimeStopConfig;
import com.github.ixrotro.trnightmare.network.play2client.TimestopLockPacket;
import com.github.ixrotro.trnightmare.network.play2client.TimestopStatePacket;
import com.github.ixrotro.trnightmare.network.play2client.TimestopSyncPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side time-stop manager. Maintains the set of active pulses, freezes entities inside them,
 * and broadcasts the pulse volumes to clients.
 *
 * <h2>Freeze API</h2>
 * Two freeze mechanisms exist:
 * <ul>
 *   <li>{@linkplain #isEntityFrozen(Entity) Entity freezes} &mdash; per-entity timers that freeze a
 *       single entity. See {@link #addEntityFreeze}.</li>
 *   <li>{@linkplain #isFrozen(Entity) Unified frozen predicate} &mdash; an entity is frozen if it
 *       is inside <em>any</em> active pulse box or carries an active entity freeze.</li>
 * </ul>
 * Any ability calls {@link #addTimeStopPulse} to cause freezes.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TimestopHandler {

    /** A server-side time-stop pulse volume. */
    static final class TimeStopPulse {
        final UUID pulseId;
        final String levelKey;
        final UUID casterId;
        AABB box;
        int remaining;

        /** Optional per-tick release test for entities in this pulse. */
        @Nullable Predicate<LivingEntity> release;
        /** The caster, followed by {@code follow} pulses. */
        @Nullable LivingEntity caster;

        // ---- per-pulse overrides ----
        /** Whether a player in the box gets pinned in place. */
        boolean pinPlayers = true;
        /** Whether to defer + replay damage taken inside the box. */
        boolean deferDamage = true;
        /** Whether allies of the caster are exempt from freezing. */
        boolean alliesExempt;
        /** Whether the box slides with the caster each tick. */
        boolean follow;
        /** Caster-relative box centre at creation, kept so {@code follow} can re-anchor it. */
        Vec3 followOffset = Vec3.ZERO;
        /** Snowflakes spawned per server tick while the pulse is live. */
        int snowflakes;
        /** Scales deferred replay damage for entities in this pulse &mdash; 1.0 full replay, 0.0 total suppression. */
        float deferredMultiplier = 1.0F;

        TimeStopPulse(UUID pulseId, String levelKey, UUID casterId, AABB box, int durationTicks) {
            // Pulse ids are looked up by isPulseActive and endPulse, so a null id is rejected
            // here.
            this.pulseId = Objects.requireNonNull(pulseId);
            this.levelKey = levelKey;
            this.casterId = casterId;
            this.box = box;
            this.remaining = durationTicks;
        }
    }

    // ---- pulses ----------------------------------------------------------------------------

    /** The time-stop box around a center. */
    public static AABB timeStopAabb(Vec3 center) { return TimestopHelper.timeStopAabb(center); }

    /**
     * Start building a pulse over {@code box}, time-stopping for {@code durationTicks}. Configure
     * it through the {@link PulseBuilder} setters, then {@link PulseBuilder#start() start} it.
     * Defaults: pin players, defer damage, allies exemption from the config.
     */
    public static PulseBuilder pulse(ServerLevel level, LivingEntity caster, AABB box, int durationTicks) {
        return new PulseBuilder(level, caster, box, durationTicks);
    }

    /** Builder for a time-stop pulse &mdash; see {@link #pulse}. */
    public static final class PulseBuilder {
        private final ServerLevel level;
        private final LivingEntity caster;
        private final AABB box;
        private final int duration;
        private @Nullable Predicate<LivingEntity> release;
        private boolean pinPlayers = true;
        private boolean deferDamage = true;
        /**
         * Builder defaults are read from config when the builder is created, not when the pulse
         * starts.
         */
        private boolean alliesExempt = TimestopImmunity.cfg().alliesExemptByDefault;
        private boolean follow;
        private float damageMultiplier = 1.0F;
        private int snowflakes = TimestopHelper.cfg().timeStopSnowflakesPerTick;

        private PulseBuilder(ServerLevel level, LivingEntity caster, AABB box, int duration) {
            this.level = level; this.caster = caster; this.box = box; this.duration = duration;
        }

        /** Optional per-tick release test. */
        public PulseBuilder release(@Nullable Predicate<LivingEntity> release) { this.release = release; return this; }
        public PulseBuilder pinPlayers(boolean pinPlayers) { this.pinPlayers = pinPlayers; return this; }
        public PulseBuilder deferDamage(boolean deferDamage) { this.deferDamage = deferDamage; return this; }
        public PulseBuilder alliesExempt(boolean alliesExempt) { this.alliesExempt = alliesExempt; return this; }
        /** Slide the box with the caster each tick. */
        public PulseBuilder followCaster(boolean follow) { this.follow = follow; return this; }
        /** Replay scale on deferred hits taken in the field; clamped non-negative. */
        public PulseBuilder damageMultiplier(float multiplier) { this.damageMultiplier = Math.max(0.0F, multiplier); return this; }
        /** Ambient snowflakes spawned per tick while live; {@code <= 0} disables. Default: the config rate. */
        public PulseBuilder snowflakes(int perTick) { this.snowflakes = Math.max(0, perTick); return this; }

        /** Register + broadcast the pulse and return its {@code pulseId}. */
        public UUID start() {
            TimeStopPulse pulse = new TimeStopPulse(UUID.randomUUID(),
                    level.dimension().location().toString(), caster.getUUID(), box, Math.max(1, duration));
            pulse.caster = caster;
            pulse.release = release;
            pulse.pinPlayers = pinPlayers;
            pulse.deferDamage = deferDamage;
            pulse.alliesExempt = alliesExempt;
            pulse.follow = follow;
            // The offset is taken from the caster's position at start, so a follow pulse keeps
            // that same relative placement.
            pulse.followOffset = box.getCenter().subtract(caster.position());
            pulse.snowflakes = snowflakes;
            pulse.deferredMultiplier = damageMultiplier;
            PULSES.add(pulse);
            syncPulse(level, pulse);
            return pulse.pulseId;
        }
    }

    /** Whether caster-centred stops follow the caster, from the {@link TimestopImmunity} config. */
    public static boolean followsCaster() { return TimestopImmunity.cfg().casterCentredStopsFollowCaster; }

    /**
     * Convenience: register a time-stop pulse from a center + duration, at the default box size.
     * Broadcasts the volume to every player in the level.
     */
    public static void addTimeStopPulse(ServerLevel level, LivingEntity caster, Vec3 center,
                                        int durationTicks) {
        pulse(level, caster, timeStopAabb(center), durationTicks).start();
    }

    /** Register + broadcast a time-stop pulse over an explicit {@code box}. */
    public static void addTimeStopPulse(ServerLevel level, LivingEntity caster, AABB box, int durationTicks) {
        pulse(level, caster, box, durationTicks).start();
    }

    /**
     * Freeze pulse over a box of {@code halfWidth} around {@code anchor}, lasting
     * {@code durationTicks}, with the freeze-field snowflake rate. See {@link #fieldPulse}.
     */
    public static void addFreezePulse(ServerLevel level, LivingEntity caster, BlockPos anchor,
                                      int durationTicks, int halfWidth) {
        fieldPulse(level, caster, anchor, halfWidth, durationTicks).start();
    }

    /**
     * Fresh builder for a {@link #addFreezePulse}-style freeze field over the anchor's box of
     * {@code halfWidth}, so a caller can refine it before calling {@link PulseBuilder#start()}.
     */
    public static PulseBuilder fieldPulse(ServerLevel level, LivingEntity caster, BlockPos anchor,
                                          int halfWidth, int durationTicks) {
        return pulse(level, caster, TimestopHelper.freezeBox(anchor, halfWidth), durationTicks)
                // Freeze fields use their own snowflake rate instead of the time-stop default.
                .snowflakes(CadenceTimeTickHandler.freezeSnowflakesPerTick());
    }

    /**
     * Register + broadcast a time-stop pulse on behalf of {@code caster} over {@code box}, with a
     * per-tick {@code release} predicate, a {@code pinPlayers} flag and a deferred damage multiplier.
     * Returns the pulse id so a caller can later re-check {@link #isPulseActive}.
     */
    public static UUID addTimeStopPulse(ServerLevel level, LivingEntity caster, AABB box,
                                        int durationTicks, @Nullable Predicate<LivingEntity> release,
                                        boolean pinPlayers, float deferredDamageMultiplier) {
        return pulse(level, caster, box, durationTicks).release(release).pinPlayers(pinPlayers)
                .damageMultiplier(deferredDamageMultiplier).start();
    }

    /** Whether the pulse with this {@code pulseId} is still live. */
    public static boolean isPulseActive(UUID pulseId) {
        for (TimeStopPulse p : PULSES) {
            // A pulse still in the list but at 0 remaining counts as ended.
            if (p.pulseId.equals(pulseId) && p.remaining > 0) return true;
        }
        return false;
    }

    /**
     * End a pulse early rather than waiting for its duration to elapse. It is removed on the next
     * server tick; the shortened remaining time is synced to clients right away.
     */
    public static void endPulse(MinecraftServer server, UUID pulseId) {
        for (TimeStopPulse p : PULSES) {
            // Only shortens: a pulse already at 1 tick is left alone and not resynced. Setting 1
            // rather than 0 lets the next server tick sync it once more and then remove it.
            if (p.pulseId.equals(pulseId) && p.remaining > 1) {
                p.remaining = 1;
                ServerLevel sl = TimestopHelper.serverLevelForKey(server, p.levelKey);
                // With no loaded level the pulse is still shortened; it just is not resynced.
                if (sl != null) syncPulse(sl, p);
            }
        }
    }

    /** End every pulse and every entity freeze early; each clears on the next server tick. */
    public static void endAll(MinecraftServer server) {
        for (UUID pulseId : PULSES.stream().map(p -> p.pulseId).toList()) endPulse(server, pulseId);
        for (EntityFreeze freeze : ENTITY_FREEZES.values()) freeze.remaining = 0;
    }

    // ---- entity freezes --------------------------------------------------------------------

    /**
     * Freeze a living entity for a fixed duration, independent of any pulse box. The freeze is
     * keyed by the target's UUID and only applies while the entity is in the dimension it was
     * frozen in.
     *
     * <p>If {@code pin} is true, the entity is held immobile for the duration. Players additionally
     * have their lock driven by {@link #tickPlayerLocks}. {@code deferredDamageMultiplier} scales the
     * damage replayed after the freeze; clamped non-negative.
     */
    public static void addEntityFreeze(LivingEntity entity, LivingEntity caster,
                                       int durationTicks, float deferredDamageMultiplier, boolean pin) {
        // Client-side calls and non-positive durations register nothing.
        if (entity.level().isClientSide() || durationTicks <= 0) return;
        String dimKey = entity.level().dimension().location().toString();
        EntityFreeze freeze = new EntityFreeze(dimKey, caster.getUUID(), durationTicks,
                Math.max(0.0F, deferredDamageMultiplier), pin);
        // Keep the existing freeze only if it lasts at least as long and is in the same dimension.
        ENTITY_FREEZES.merge(entity.getUUID(), freeze,
                (old, add) -> (old.remaining >= add.remaining && old.levelKey.equals(add.levelKey)) ? old : add);
        if (pin) {
            // Zeroing motion now stops the entity before its next tick. hurtMarked makes the
            // server send the new velocity to the client.
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true;
        }
        // A frozen player gets a pulse sync around its own bounding box so its client shows the
        // time-stop visuals.
        if (entity instanceof ServerPlayer sp) {
            // If the dimension key does not parse, the freeze is still registered but the player
            // gets no visual packet.
            ResourceLocation dim = ResourceLocation.tryParse(dimKey);
            if (dim != null) {
                // The box is inflated by 0.5 so the synced volume surrounds the player rather than
                // matching its hitbox exactly.
                AABB b = sp.getBoundingBox().inflate(0.5);
                PacketDistributor.sendToPlayer(sp, new TimestopSyncPacket(UUID.randomUUID(), sp.getUUID(),
                        dim, b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ, durationTicks));
            }
        }
    }

    /** End an entity freeze early &mdash; zeroes its remaining duration so the next tick clears it. */
    public static void endEntityFreeze(UUID entityId) {
        EntityFreeze f = ENTITY_FREEZES.get(entityId);
        if (f != null) f.remaining = 0;
    }

    /**
     * Freeze one projectile for a fixed duration, independent of any pulse box &mdash; the
     * projectile counterpart of {@link #addEntityFreeze}. Reuses the per-entity freeze map,
     * replacing any existing freeze on the projectile, and {@link TimeFreezeProjectileHelper}
     * holds it in place each tick until it expires.
     */
    public static void addProjectileFreeze(Projectile projectile, LivingEntity caster, int durationTicks) {
        if (projectile.level().isClientSide() || durationTicks <= 0) return;
        String dimKey = projectile.level().dimension().location().toString();
        // Unlike addEntityFreeze, any existing freeze on the projectile is overwritten regardless
        // of length or dimension.
        ENTITY_FREEZES.put(projectile.getUUID(),
                new EntityFreeze(dimKey, caster.getUUID(), durationTicks, 0.0F, true));
        // The projectile is held immediately instead of moving once more before the next tick.
        TimeFreezeProjectileHelper.onFreezeTick(projectile);
    }

    /** End a projectile freeze early, optionally restoring its pre-freeze motion so it keeps flying. */
    public static void endProjectileFreeze(Projectile projectile, boolean resume) {
        ENTITY_FREEZES.remove(projectile.getUUID());
        // Motion is restored only if no pulse box still holds the projectile. Otherwise the entity
        // tick restores it once it leaves the box.
        if (resume && !isFrozen(projectile)) TimeFreezeProjectileHelper.restore(projectile);
    }

    /** Whether {@code entity} is currently mid-application of deferred time-stop damage. */
    public static boolean isApplyingDeferredDamage(LivingEntity entity) {
        // The empty check avoids a hash lookup on every damage check when no replay is running.
        return !APPLYING_DEFERRED_DAMAGE.isEmpty() && APPLYING_DEFERRED_DAMAGE.contains(entity.getUUID());
    }

    // ---- main tick -------------------------------------------------------------------------

    /** Whether {@code entity} is inside any active pulse volume or carries an active entity freeze. */
    public static boolean isFrozen(Entity entity) {
        // Fast path while nothing is active. Freeze state is server-only, so client-side entities
        // always read as unfrozen.
        if (PULSES.isEmpty() && ENTITY_FREEZES.isEmpty()) return false;
        if (entity.level().isClientSide()) return false;
        return TimestopHelper.shouldFreezeEntity(entity, PULSES) || isEntityFrozen(entity);
    }

    /** Alias of {@link #isFrozen(Entity)}. */
    public static boolean shouldFreezeEntity(Entity entity) { return isFrozen(entity); }

    /** Alias of {@link #isFrozen(Entity)}. */
    public static boolean shouldFreezeTick(LivingEntity entity) { return isFrozen(entity); }

    /**
     * Whether {@code entity} carries an active per-entity freeze registered via
     * {@link #addEntityFreeze} or {@link #addProjectileFreeze}. Returns {@code false} for living
     * entities that {@link TimestopImmunity} marks immune. Unlike {@link #shouldFreezeEntity},
     * does <em>not</em> check pulse volumes.
     */
    public static boolean isEntityFrozen(Entity entity) {
        if (ENTITY_FREEZES.isEmpty() || entity.level().isClientSide()) return false;
        // An entity freeze is active iff it exists, has remaining time, and was applied in the
        // entity's current dimension.
        EntityFreeze f = ENTITY_FREEZES.get(entity.getUUID());
        // A freeze applied in one dimension does nothing while the entity is in another, though
        // the entry stays until it expires.
        if (f == null || f.remaining <= 0 || !f.levelKey.equals(entity.level().dimension().location().toString())) return false;
        // Immune entities are never frozen.
        if (entity instanceof LivingEntity living && TimestopImmunity.isImmune(living, f.casterId, null, false)) return false;
        return true;
    }

    /** Whether {@code entity} is frozen only by a live, non-pinned entity freeze and by no pulse. */
    private static boolean unpinnedEntityFreeze(LivingEntity entity) {
        if (ENTITY_FREEZES.isEmpty()) return false;
        EntityFreeze f = ENTITY_FREEZES.get(entity.getUUID());
        // A pulse covering the entity overrides the unpinned freeze, so motion is zeroed after
        // all.
        return f != null && !f.pin && isEntityFrozen(entity)
                && !TimestopHelper.shouldFreezeEntity(entity, PULSES);
    }

    /** The most generous replay multiplier among the freezes covering {@code target} (a per-entity
     *  {@link #addEntityFreeze} freeze or a {@code deferDamage} pulse), or -1 when none defers its
     *  damage. */
    private static float deferral(LivingEntity target) {
        // -1 means "no freeze here defers damage". A multiplier of 0.0 is a real deferral that
        // suppresses the hit, so the sentinel must stay below zero. A 0.5 entity freeze inside a
        // 1.0 pulse gives 1.0.
        float best = -1.0F;
        EntityFreeze ef = ENTITY_FREEZES.get(target.getUUID());
        if (ef != null && isEntityFrozen(target)) best = ef.multiplier;
        for (TimeStopPulse pulse : PULSES) {
            // A pulse with deferDamage off contributes nothing. If only such pulses cover the
            // target, the result stays -1 and the hit goes through undeferred.
            if (pulse.deferDamage && TimestopHelper.shouldFreezeEntity(target, pulse)) {
                best = Math.max(best, pulse.deferredMultiplier);
            }
        }
        return best;
    }

    // ---- entity tick -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()) return;

        // The frozen state is computed once and reused by every branch below.
        boolean frozen = isFrozen(entity);

        // A frozen projectile is held still and its tick skipped; a projectile that is no longer
        // frozen gets its held motion back.
        if (entity instanceof Projectile proj) {
            if (frozen) {
                TimeFreezeProjectileHelper.onFreezeTick(proj);
                // Cancelling skips the projectile's own tick, so it neither moves nor collides
                // while held.
                event.setCanceled(true);
            } else if (TimeFreezeProjectileHelper.isHeld(proj)) {
                // Just un-frozen: restore the pre-freeze motion so it resumes in-flight.
                TimeFreezeProjectileHelper.restore(proj);
            }
            // Projectiles never reach the living or generic branches below.
            return;
        }

        if (entity instanceof LivingEntity living) {
            if (!frozen) {
                // No longer frozen &mdash; drop a leftover Time Stop effect.
                if (living.hasEffect(NightmareMobEffects.TIME_STOP)) living.removeEffect(NightmareMobEffects.TIME_STOP);
                return;
            }
            // Refresh a short Time Stop effect every tick while frozen.
            living.addEffect(new MobEffectInstance(NightmareMobEffects.TIME_STOP, 2, 0, false, false, false));
            // A target held only by a non-pinned entity freeze keeps its motion.
            if (!unpinnedEntityFreeze(living)) living.setDeltaMovement(Vec3.ZERO);
            if (living instanceof Mob mob) mob.getNavigation().stop();
            // Cancelling skips the entity's whole tick for as long as it is frozen.
            event.setCanceled(true);
            return;
        }
        // Entities that are neither projectiles nor living are stopped and skipped too, but get no
        // effect.
        if (frozen) {
            entity.setDeltaMovement(Vec3.ZERO);
            event.setCanceled(true);
        }
    }

    // ---- interaction freeze ----------------------------------------------------------------
    // Frozen players cannot attack or interact.

    @SubscribeEvent public static void onAttackEntity(AttackEntityEvent event) {
        if (isBlockedByTimeStop(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isBlockedByTimeStop(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (isBlockedByTimeStop(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isBlockedByTimeStop(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (isBlockedByTimeStop(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isBlockedByTimeStop(event.getEntity())) event.setCanceled(true); }

    /** True if {@code player} is a server-side player that is currently frozen. */
    private static boolean isBlockedByTimeStop(Player player) {
        // Only server-side players are blocked, since freeze state exists only on the server.
        return player != null && !player.level().isClientSide() && isFrozen(player);
    }

    // ---- damage deferral -------------------------------------------------------------------

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Let the deferred-damage replay through. Server-side only.
        if (target.level().isClientSide() || APPLYING_DEFERRED_DAMAGE.contains(target.getUUID())) return;
        // Harmless or invulnerability-bypassing damage is left alone.
        if (event.getAmount() <= 0.0F) return;
        // Damage that bypasses invulnerability is never deferred, even inside a deferring freeze.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (!isFrozen(target)) return;
        // Capture and hold: accumulate the scaled total and remember the strongest hit so it
        // can be replayed later (see applyDeferredDamage). A freeze that defers no damage
        // leaves the hit alone.
        float m = deferral(target);
        // A freeze that defers nothing lets the full hit through.
        if (m < 0.0F) return;
        // The stored amount is already scaled. A 10-point hit at multiplier 0.5 stores 5, and at
        // 0.0 stores 0, which the replay later skips.
        DEFERRED_DAMAGE.computeIfAbsent(target.getUUID(), u -> new StoredDamage())
                .add(event.getSource(), event.getAmount() * m);
        // The amount is zeroed rather than the event cancelled, so the hit still runs through the
        // rest of the pipeline with no damage.
        event.setAmount(0.0F);
    }

    // ---- change target freeze (living mobs) ------------------------------------------------

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Cheap exit while no mob is gated.
        if (RETARGET_UNTIL.isEmpty()) return;
        // Only gate a real new acquisition; clearing a target stays allowed.
        if (event.getNewAboutToBeSetTarget() == null) return;
        if (event.getEntity().level().isClientSide()) return;
        Long until = RETARGET_UNTIL.get(event.getEntity().getUUID());
        if (until == null) return;
        // The gate is compared with the mob's current level game time and lifted lazily on the
        // first attempt after it expires.
        if (event.getEntity().level().getGameTime() < until) {
            event.setCanceled(true);
        } else {
            RETARGET_UNTIL.remove(event.getEntity().getUUID());
        }
    }

    // ---- save-safe projectile restore -----------------------------------------------------

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // A held projectile that leaves the level gets its pre-freeze motion back first.
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof Projectile proj && TimeFreezeProjectileHelper.isHeld(proj)) {
            TimeFreezeProjectileHelper.restore(proj);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!server.isReady()) return;

        // Resolve each pulse's level; follow-caster pulses re-anchor this tick, then sync so
        // clients see the relocated box.
        for (TimeStopPulse pulse : PULSES) {
            // Every live pulse is resynced each tick, so clients get the current box and remaining
            // count. A pulse whose level is not loaded is neither moved nor synced, but still
            // counts down below.
            ServerLevel sl = TimestopHelper.serverLevelForKey(server, pulse.levelKey);
            if (sl == null) continue;
            followCaster(pulse);
            // Continuous field snowflakes while the box is live.
            if (pulse.snowflakes > 0) {
                TimestopHelper.spawnSnowflakesInAabb(sl, pulse.box, sl.random, pulse.snowflakes);
            }
            syncPulse(sl, pulse);
        }
        // The decrement runs after this tick's sync, so clients last see the pre-decrement count.
        // A pulse started with 1 tick is synced once and removed on the same tick, and one ended
        // via endPulse (remaining 1) goes on the next tick.
        PULSES.removeIf(pulse -> --pulse.remaining <= 0);
        if (!ENTITY_FREEZES.isEmpty()) {
            // An entity freeze zeroed by endEntityFreeze drops to -1 here and is removed.
            // isEntityFrozen already treats remaining <= 0 as inactive, so the early end takes
            // effect before this.
            ENTITY_FREEZES.values().removeIf(f -> --f.remaining <= 0);
        }

        // Recompute the frozen set from surviving pulses + entity freezes, then sync it.
        updateFrozen(server);

        // Replay damage that was captured while the target was frozen.
        applyDeferredDamage(server);

        TimeFreezeProjectileHelper.tickRestore(TimestopHandler::isFrozen);

        tickPlayerLocks(server);

        // Periodic cleanup every 100 ticks.
        if (server.getTickCount() % 100 == 0) {
            // The cleanup clock is overworld game time. At tick 10000, gates between 9800 and
            // 12000 are kept.
            long tick = server.overworld().getGameTime();
            TimestopImmunity.cleanup(tick);
            // Drop expired retarget gates, and implausibly far-future ones so a mob cannot stay
            // unable to acquire a target forever.
            RETARGET_UNTIL.values().removeIf(until -> until < tick - 200L || until > tick + 2000L);
        }
    }

    /**
     * Move the box of a {@code follow} pulse with its caster. A pulse whose caster is null, dead,
     * removed or in another dimension stays put.
     */
    private static void followCaster(TimeStopPulse pulse) {
        LivingEntity caster = pulse.caster;
        if (!pulse.follow || caster == null || caster.isRemoved() || !caster.isAlive()) return;
        // A caster in another dimension leaves the box where it was, since the box belongs to the
        // pulse's level.
        if (!pulse.levelKey.equals(caster.level().dimension().location().toString())) return;
        Vec3 target = caster.position().add(pulse.followOffset);
        Vec3 move = target.subtract(pulse.box.getCenter());
        // Moves under 0.001 blocks (squared length 1e-6) are skipped, leaving the box unchanged.
        if (move.lengthSqr() > 1.0e-6) pulse.box = pulse.box.move(move);
    }

    /**
     * Recompute {@link #FROZEN} from the surviving {@link #PULSES} + {@link #ENTITY_FREEZES}, hold
     * entities inside pulse boxes, handle entities that were just released, and sync the frozen
     * state to clients when enabled.
     */
    private static void updateFrozen(MinecraftServer server) {
        // The pass must still run once all pulses and freezes are gone while FROZEN or SENT_STATE
        // hold entries. Otherwise the final releases and the emptying state packet would never go
        // out.
        if (PULSES.isEmpty() && ENTITY_FREEZES.isEmpty() && FROZEN.isEmpty() && SENT_STATE.isEmpty()) return;

        Map<UUID, FrozenMark> next = new HashMap<>();
        // Entities inside pulse boxes: projectiles are held, others stopped; living ones are marked.
        for (TimeStopPulse pulse : PULSES) {
            ServerLevel sl = TimestopHelper.serverLevelForKey(server, pulse.levelKey);
            if (sl == null) continue;
            for (Entity e : sl.getEntities((Entity) null, pulse.box,
                    e -> TimestopHelper.shouldFreezeEntity(e, pulse))) {
                if (e instanceof Projectile pr) { TimeFreezeProjectileHelper.onFreezeTick(pr); continue; }
                e.setDeltaMovement(Vec3.ZERO);
                if (e instanceof Mob mob) mob.getNavigation().stop();
                if (e instanceof LivingEntity) {
                    // When pulses overlap, the first pulse in list order supplies the caster
                    // recorded for the mark.
                    next.putIfAbsent(e.getUUID(), new FrozenMark(pulse.levelKey, e.getId(), pulse.casterId));
                }
            }
        }
        // Living entities held by a per-entity freeze outside every pulse box are marked too.
        for (var entry : ENTITY_FREEZES.entrySet()) {
            // Entities already marked by a pulse keep the pulse's caster, not the entity freeze's.
            if (next.containsKey(entry.getKey())) continue;
            ServerLevel sl = TimestopHelper.serverLevelForKey(server, entry.getValue().levelKey);
            Entity e = sl == null ? null : sl.getEntity(entry.getKey());
            if (e instanceof LivingEntity && isEntityFrozen(e)) {
                next.put(entry.getKey(), new FrozenMark(entry.getValue().levelKey, e.getId(), entry.getValue().casterId));
            }
        }
        // An entity that was marked last tick but not this tick has just been released.
        Map<String, List<Integer>> released = new HashMap<>();
        for (var beforeEntry : FROZEN.entrySet()) {
            if (next.containsKey(beforeEntry.getKey())) continue;
            FrozenMark mark = beforeEntry.getValue();
            ServerLevel sl = TimestopHelper.serverLevelForKey(server, mark.levelKey());
            Entity e = sl == null ? null : sl.getEntity(beforeEntry.getKey());
            // Entities that died or were removed while frozen are dropped from FROZEN silently.
            // They get no release handling and are not listed as released.
            if (e instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
                onReleased(sl, living, mark);
                released.computeIfAbsent(mark.levelKey(), k -> new ArrayList<>()).add(living.getId());
            }
        }
        // FROZEN is replaced before sending, because sendFrozenState reads the new marks from it.
        FROZEN.clear();
        FROZEN.putAll(next);

        // Clearing the sent state while sync is off means turning it back on resends every
        // dimension as changed.
        if (!TimestopImmunity.cfg().syncFrozenEntityVisuals) { SENT_STATE.clear(); return; }
        sendFrozenState(server, released);
    }

    /**
     * Release handling for one entity leaving the frozen state. A mob that is neither the caster
     * nor an ally of the caster drops its target, its attack-target memory and its path, and is
     * barred from acquiring a new target for the configured retarget delay (enforced in
     * {@link #onChangeTarget}).
     */
    private static void onReleased(ServerLevel level, LivingEntity living, FrozenMark mark) {
        // Only Mob instances have targets to drop; other living entities need no release handling.
        if (!(living instanceof Mob mob)) return;
        Entity caster = level.getEntity(mark.casterId());
        // The caster itself and its allies keep their targets on release.
        if (caster == mob || (caster instanceof LivingEntity cl
                && ExplosionBlasts.ally(cl, mob))) return;
        mob.setTarget(null);
        mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        mob.getNavigation().stop();
        int retargetDelay = TimestopImmunity.cfg().retargetDelayTicks;
        // A non-positive configured delay skips the gate, so released mobs may retarget at once.
        if (retargetDelay > 0) RETARGET_UNTIL.put(mob.getUUID(), level.getGameTime() + retargetDelay);
    }

    /**
     * Send the frozen entity ids and the just-released ids per dimension to every player in that
     * level. A dimension is sent when its set changed or it has releases, and otherwise resent
     * every {@link #STATE_RESEND_TICKS} ticks while it has frozen entities.
     */
    private static void sendFrozenState(MinecraftServer server,
            Map<String, List<Integer>> released) {
        // Group marks by level.
        Map<String, Set<Integer>> next = new HashMap<>();
        for (FrozenMark mark : FROZEN.values()) {
            next.computeIfAbsent(mark.levelKey(), k -> new HashSet<>()).add(mark.entityId());
        }
        // Every dimension touched by a mark, a prior mark, or a release.
        Set<String> keys = new HashSet<>(next.keySet());
        keys.addAll(SENT_STATE.keySet());
        keys.addAll(released.keySet());
        // With STATE_RESEND_TICKS at 10, unchanged non-empty sets are resent on every tenth server
        // tick.
        boolean routineResync = server.getTickCount() % STATE_RESEND_TICKS == 0;
        for (String key : keys) {
            Set<Integer> current = next.getOrDefault(key, Set.of());
            List<Integer> freed = released.getOrDefault(key, List.of());
            boolean changed = !current.equals(SENT_STATE.getOrDefault(key, Set.of()))
                    || !freed.isEmpty();
            // A changed dimension is always sent, including one that just went empty. An unchanged
            // one is resent only on a resync tick, and only while it still has frozen entities.
            if (!changed && (!routineResync || current.isEmpty())) continue;
            // The recorded state is updated even when the level is missing below, so that change
            // is not retried.
            if (current.isEmpty()) SENT_STATE.remove(key); else SENT_STATE.put(key, current);
            ServerLevel sl = TimestopHelper.serverLevelForKey(server, key);
            if (sl == null) continue;
            TimestopStatePacket payload = new TimestopStatePacket(sl.dimension().location(),
                    current.stream().mapToInt(Integer::intValue).toArray(),
                    freed.stream().mapToInt(Integer::intValue).toArray());
            for (ServerPlayer player : sl.players()) PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** Whether {@code player} should be pinned in place: a live pinning entity freeze, or being inside
     * a live pulse with {@code pinPlayers} set. */
    private static boolean pinsPlayer(ServerPlayer player) {
        EntityFreeze f = ENTITY_FREEZES.get(player.getUUID());
        if (f != null && f.pin && isEntityFrozen(player)) return true;
        for (TimeStopPulse pulse : PULSES) {
            if (!pulse.pinPlayers || pulse.remaining <= 0) continue;
            if (!TimestopHelper.shouldFreezeEntity(player, pulse)) continue; // not in this pulse's box
            return true;
        }
        return false;
    }

    /**
     * Reconcile every player's time-stop lock once per server tick (see {@link TimestopLockPacket}).
     * Frozen players get a lock, resent on a pin change or every {@link #LOCK_RESEND_TICKS} ticks;
     * pinned players are held at the lock position. Players no longer frozen get an unlock.
     */
    private static void tickPlayerLocks(MinecraftServer server) {
        if (PULSES.isEmpty() && ENTITY_FREEZES.isEmpty() && PLAYER_LOCKS.isEmpty()) return;
        NightmareTimeStopConfig cfg = TimestopImmunity.cfg();
        int now = server.getTickCount();
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            // Spectators and dead players are never locked, and any existing lock on them is
            // released.
            boolean frozen = !player.isSpectator() && player.isAlive() && isFrozen(player);
            PlayerLock lock = PLAYER_LOCKS.get(player.getUUID());
            if (!frozen) {
                if (lock != null) { PLAYER_LOCKS.remove(player.getUUID()); PacketDistributor.sendToPlayer(player, TimestopLockPacket.unlock()); }
                continue;
            }
            String dimKey = player.level().dimension().location().toString();
            // The pinFrozenPlayers config switch overrides every per-pulse and per-freeze pin.
            boolean pin = cfg.pinFrozenPlayers && pinsPlayer(player);
            // A fresh lock is taken on first freeze, on a dimension change and when a pin begins.
            // It records the current position as the hold point.
            if (lock == null || !lock.levelKey.equals(dimKey) || (pin && !lock.pinned)) {
                lock = new PlayerLock(dimKey, player.position(), pin, now);
                PLAYER_LOCKS.put(player.getUUID(), lock);
                sendLock(player, lock, cfg);
            } else {
                // A pin change re-sends at once; otherwise the lock is refreshed periodically.
                boolean stateChanged = lock.pinned != pin;
                // With a 10-tick resend interval, the 40-tick lifetime sent in each packet spans
                // four resends.
                if (stateChanged || now - lock.sentAt >= LOCK_RESEND_TICKS) {
                    lock.pinned = pin;
                    lock.sentAt = now; sendLock(player, lock, cfg);
                }
            }
            if (pin) {
                Vec3 at = lock.pos;
                // Hold the player still via connection.teleport, keeping the current rotation.
                if (player.position().distanceToSqr(at) > 1e-4) {
                    player.connection.teleport(at.x, at.y, at.z, player.getYRot(), player.getXRot());
                }
                player.setDeltaMovement(Vec3.ZERO);
                // Reset so being held mid-air does not build up fall distance for a later fall.
                player.fallDistance = 0.0F;
                // Makes the server push the zeroed velocity to the client.
                player.hurtMarked = true;
            }
        }
        // Logged-out players lose their lock here without an unlock packet.
        PLAYER_LOCKS.keySet().retainAll(online);
    }

    private static void sendLock(ServerPlayer player, PlayerLock lock, NightmareTimeStopConfig cfg) {
        PacketDistributor.sendToPlayer(player,
                new TimestopLockPacket(true, lock.pinned, cfg.lockFrozenPlayerInput, lock.pos, LOCK_TTL_TICKS));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The maps are static, so they would otherwise carry into the next server started in the
        // same process.
        PULSES.clear();
        ENTITY_FREEZES.clear();
        PLAYER_LOCKS.clear();
        DEFERRED_DAMAGE.clear();
        APPLYING_DEFERRED_DAMAGE.clear();
        FROZEN.clear();
        SENT_STATE.clear();
        RETARGET_UNTIL.clear();
        TimestopImmunity.clear();
        // Put held projectiles back in flight before the server stops.
        TimeFreezeProjectileHelper.restoreAll();
    }

    // ---- deferred damage replay -----------------------------------------------------------

    /**
     * Damage held for one frozen entity: the accumulated total and the source of the strongest
     * single hit, which is used for the replay.
     */
    private static final class StoredDamage {
        float total;
        /**
         * Starting at -1 means the first hit is always recorded, even a scaled amount of 0, so
         * strongest is non-null once anything is stored.
         */
        float strongestAmount = -1.0F;
        @Nullable DamageSource strongest;

        void add(DamageSource source, float amount) {
            total += amount;
            // Keep the strongest hit's source for the replay.
            if (amount > strongestAmount) { strongestAmount = amount; strongest = source; }
        }
    }

    /** Replay deferred damage once an entity is no longer frozen, through the vanilla damage pipeline. */
    private static void applyDeferredDamage(MinecraftServer server) {
        if (DEFERRED_DAMAGE.isEmpty()) return;
        NightmareTimeStopConfig cfg = TimestopImmunity.cfg();
        Iterator<Map.Entry<UUID, StoredDamage>> it = DEFERRED_DAMAGE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, StoredDamage> entry = it.next();
            LivingEntity target = findLivingEntity(server, entry.getKey());
            // A target that cannot be found in any loaded level, or is dead, loses its stored
            // damage.
            if (target == null || !target.isAlive()) { it.remove(); continue; }
            // The entry is kept untouched and retried every tick until the freeze lapses.
            if (isFrozen(target)) continue; // still frozen &mdash; keep holding damage

            // No longer frozen &mdash; replay the captured damage, then forget it.
            it.remove();
            StoredDamage stored = entry.getValue();
            float total = stored.total;
            // The replay is capped at the larger of the flat cap and a fraction of max health;
            // a non-positive cap disables capping.
            float cap = Math.max(cfg.storedDamageFlatCap, target.getMaxHealth() * cfg.storedDamageMaxHealthFraction);
            // With a flat cap of 20, 100 max health and a fraction of 0.5, the cap is 50, and a
            // stored 80 replays as 50. When both config values are non-positive, cap is not
            // positive and the total is left uncapped.
            if (cap > 0.0F) total = Math.min(total, cap);
            // A total of 0, as from a 0.0 multiplier, is dropped without a hit. The entry was
            // already removed above.
            if (total <= 0.0F || stored.strongest == null) continue;
            // Reset invulnerability frames so the replay is not absorbed, and flag the replay so
            // onLivingIncomingDamage does not defer it again.
            APPLYING_DEFERRED_DAMAGE.add(target.getUUID());
            // The flag is removed in finally, so an exception from hurt cannot leave the entity
            // permanently exempt from deferral.
            try {
                // Cleared so leftover invulnerability frames from earlier hits do not absorb the
                // replay.
                target.invulnerableTime = 0;
                target.hurt(stored.strongest, total);
            }
            finally { APPLYING_DEFERRED_DAMAGE.remove(target.getUUID()); }
        }
    }

    /** Find a {@link LivingEntity} by UUID across all server levels. */
    private static LivingEntity findLivingEntity(MinecraftServer server, UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(uuid);
            if (e instanceof LivingEntity living) return living;
        }
        return null;
    }

    /** Broadcast this pulse's volume and remaining time to every player in {@code level}. */
    private static void syncPulse(ServerLevel level, TimeStopPulse pulse) {
        TimestopSyncPacket payload = new TimestopSyncPacket(pulse.pulseId, pulse.casterId,
                ResourceLocation.tryParse(pulse.levelKey), pulse.box.minX, pulse.box.minY, pulse.box.minZ,
                pulse.box.maxX, pulse.box.maxY, pulse.box.maxZ, pulse.remaining);
        // A level key that does not parse as a resource location is never synced.
        if (payload.dimensionId() == null) return;
        for (ServerPlayer player : level.players()) PacketDistributor.sendToPlayer(player, payload);
    }

    // ---- entity freeze state --------------------------------------------------------------

    /** A frozen-state mark, keyed by entity UUID: the level key, the entity id and the caster. */
    private record FrozenMark(String levelKey, int entityId, UUID casterId) {}

    /** Per-entity freeze record; {@link #levelKey} qualifies the freeze by dimension,
     * mirroring {@link TimeStopPulse#levelKey}. */
    private static final class EntityFreeze {
        final String levelKey;
        final UUID casterId;
        final float multiplier;
        /** Pin the entity (zero its movement each tick); false leaves a frozen living entity's motion alone. */
        final boolean pin;
        /**
         * Written by endEntityFreeze and decremented in onServerTick.
         */
        volatile int remaining;
        EntityFreeze(String levelKey, UUID casterId, int ticks, float multiplier, boolean pin) {
            this.levelKey = levelKey; this.casterId = casterId; this.remaining = ticks;
            this.multiplier = multiplier; this.pin = pin;
        }
    }

    /** Active time-stop pulses. */
    static final List<TimeStopPulse> PULSES = new ArrayList<>();

    /** Damage held per frozen entity until it is released. */
    private static final Map<UUID, StoredDamage> DEFERRED_DAMAGE = new HashMap<>();

    /** Entities currently receiving their deferred damage replay. */
    private static final Set<UUID> APPLYING_DEFERRED_DAMAGE = new HashSet<>();

    /** Per-entity freezes (living entities and projectiles), keyed by entity UUID. */
    private static final Map<UUID, EntityFreeze> ENTITY_FREEZES = new ConcurrentHashMap<>();

    /** Living entities marked frozen in the last {@link #updateFrozen} pass. */
    private static final Map<UUID, FrozenMark> FROZEN = new HashMap<>();

    /** Frozen entity ids last sent per dimension in a {@link TimestopStatePacket}. */
    private static final Map<String, Set<Integer>> SENT_STATE = new HashMap<>();

    /** Game time until which a released mob may not acquire a new target; read in {@link #onChangeTarget}. */
    private static final Map<UUID, Long> RETARGET_UNTIL = new ConcurrentHashMap<>();

    /** Ticks between frozen-state resends. */
    private static final int STATE_RESEND_TICKS = 10;

    // ---- per-player lock (TimestopLockPacket channel) --------------------------------------

    /** Ticks between periodic lock resends. */
    private static final int LOCK_RESEND_TICKS = 10;

    /** Lifetime sent with each lock packet. */
    private static final int LOCK_TTL_TICKS = 40;

    /** Per-player lock state: the level, the position the player is held at, the pin flag and
     * the tick the lock was last sent. */
    private static final class PlayerLock {
        final String levelKey; final Vec3 pos; boolean pinned; int sentAt;
        PlayerLock(String levelKey, Vec3 pos, boolean pinned, int sentAt) {
            this.levelKey = levelKey; this.pos = pos; this.pinned = pinned; this.sentAt = sentAt;
        }
    }

    /** Live player locks, reconciled each server tick. Entries drop when a player stops being
     *  frozen or logs out. */
    private static final Map<UUID, PlayerLock> PLAYER_LOCKS = new ConcurrentHashMap<>();

    private TimestopHandler() {}
}
