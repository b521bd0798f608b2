/*
 * Keeps the server-side state for the Cadence time powers and acts on it each tick. Each player
 * can have one slow field, keyed by UUID, and each level has a list of acceleration zones. Before
 * each entity tick, mobs, players and projectiles inside another player's slow field have their
 * movement scaled. After each server tick, snowflake particles are spawned around every live field
 * owner, and blocks inside acceleration zones get extra random ticks and block-entity ticks.
 * Freeze pulses and frozen checks are passed to TimestopHandler. A zone is added through
 * tryPlaceAccelZone or onAccelGlassPlaced and is dropped once its glass block is gone.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class CadenceTimeTickHandler {

    /**
     * Used by cfg() when the registry returns no config or the config has no cadence section.
     */
    private static final NightmareUniqueSkillConfig.Cadence FALLBACK = new NightmareUniqueSkillConfig.Cadence();

    /**
     * Holds at most one field per player, because put replaces any earlier entry. It is a
     * concurrent map, and the tick handlers read it while other code adds and removes entries.
     */
    private static final Map<UUID, SlowField> SLOW_BY_OWNER = new ConcurrentHashMap<>();

    /**
     * The map is concurrent but each per-level list is a plain ArrayList. tickAccel iterates that
     * list and removes from it through its iterator.
     */
    private static final Map<ServerLevel, List<AccelZone>> ACCEL = new ConcurrentHashMap<>();

    private CadenceTimeTickHandler() {
    }

    /**
     * Looks up the config on every call rather than caching it, so each use sees whatever the
     * registry currently holds.
     */
    private static NightmareUniqueSkillConfig.Cadence cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.cadence != null ? root.cadence : FALLBACK;
    }

    /** Time Control field: x − E … x + E − 1, z − E … z + E − 1, y − 2 … y + 3 (inclusive blocks). */
    public static AABB cadenceEntityFieldAabb(BlockPos anchor) {
        // The horizontal half-width comes from the Cadence config.
        return fieldAabb(anchor, cfg().timeControlHalfWidth);
    }

    /** Same footprint as Time Control using a custom horizontal half-width. */
    public static AABB fieldAabb(BlockPos anchor, int halfWidth) {
        // For an anchor at (10, 64, 10) and half-width 3, min is (7, 62, 7) and max is (12, 67,
        // 12). That gives 2 × halfWidth blocks across, with one more block on the negative side of
        // the anchor than on the positive side.
        BlockPos min = anchor.offset(-halfWidth, -2, -halfWidth);
        BlockPos max = anchor.offset(halfWidth - 1, 3, halfWidth - 1);
        // Adding 1 to the max corner makes the box cover the whole max block, so in the example x
        // runs from 7 to 13.
        return new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
    }

    /** Inclusive block corners for a {@link #fieldAabb} remote zone. */
    public static void cadenceEntityFieldMinMax(BlockPos anchor, BlockPos[] outMinMax) {
        // Writes the same inclusive corners as fieldAabb into slots 0 and 1, so the caller must
        // pass an array of length at least 2.
        int e = cfg().timeControlHalfWidth;
        outMinMax[0] = anchor.offset(-e, -2, -e);
        outMinMax[1] = anchor.offset(e - 1, 3, e - 1);
    }

    public static void setTimeSlow(net.minecraft.world.entity.player.Player player, float horizontalFactor) {
        setTimeSlow(player, horizontalFactor, cfg().timeControlHalfWidth);
    }

    public static void setTimeSlow(net.minecraft.world.entity.player.Player player, float horizontalFactor, int halfWidth) {
        // Ignored on the client, so the map only ever holds server-side fields.
        if (player.level().isClientSide())
            return;
        // Replaces any field this player already had, including its factor and width.
        SLOW_BY_OWNER.put(player.getUUID(), new SlowField(horizontalFactor, halfWidth));
    }

    public static void clearTimeSlow(net.minecraft.world.entity.player.Player player) {
        // Has no side check, and removing a player who has no field does nothing.
        SLOW_BY_OWNER.remove(player.getUUID());
    }

    public static int timeControlHalfWidth() {
        return cfg().timeControlHalfWidth;
    }

    public static int freezeSnowflakesPerTick() {
        return cfg().timeFreezeSnowflakesPerTick;
    }

    public static void addFreezePulse(ServerLevel level, LivingEntity caster, BlockPos anchor, int durationTicks) {
        TimestopHandler.addFreezePulse(level, caster, anchor, durationTicks, cfg().timeControlHalfWidth);
    }

    public static void addFreezePulse(ServerLevel level, LivingEntity caster, BlockPos anchor, int durationTicks,
            int halfWidth) {
        TimestopHandler.addFreezePulse(level, caster, anchor, durationTicks, halfWidth);
    }

    public static boolean shouldFreezeTick(LivingEntity entity) {
        return TimestopHandler.isFrozen(entity);
    }

    public static boolean tryPlaceAccelZone(ServerLevel level, @Nullable net.minecraft.world.entity.player.Player player,
            BlockPos glassPos, BlockPos min, BlockPos max, boolean cadenceMastered) {
        // Creates the level's list on first use, even if the zone is then refused.
        List<AccelZone> list = ACCEL.computeIfAbsent(level, l -> new ArrayList<>());
        if (player != null) {
            // A player may own up to 4 zones per level with Cadence mastered and 2 without.
            // Ownerless zones, where player is null, are never capped.
            int maxZones = cadenceMastered ? 4 : 2;
            long count = list.stream().filter(z -> player.getUUID().equals(z.owner)).count();
            if (count >= maxZones) {
                return false;
            }
        }
        // Adds the zone and returns true. The glass position is not checked against existing
        // zones.
        list.add(new AccelZone(player != null ? player.getUUID() : null, glassPos, min, max));
        return true;
    }

    public static void onAccelGlassPlaced(ServerLevel level, BlockPos glassPos) {
        // Builds an ownerless zone from the config half-width around the glass, so it cannot be
        // refused.
        BlockPos[] mm = new BlockPos[2];
        cadenceEntityFieldMinMax(glassPos, mm);
        tryPlaceAccelZone(level, null, glassPos, mm[0], mm[1], false);
    }

    public static void onAccelGlassRemoved(ServerLevel level, BlockPos glassPos) {
        // Does nothing if zones were never placed in this level. An emptied list stays in the map.
        List<AccelZone> list = ACCEL.get(level);
        if (list == null)
            return;
        list.removeIf(z -> glassPos.equals(z.glass));
    }

    /**
     * Discards any zone whose glass position matches.
     */
    public static void discardAccelZoneAtGlass(ServerLevel level, BlockPos glassPos) {
        List<AccelZone> list = ACCEL.get(level);
        if (list == null) {
            return;
        }
        list.removeIf(z -> glassPos.equals(z.glass));
    }

    public static void removeAccelZonesIfMatch(net.minecraft.world.entity.player.Player player) {
        // Only runs for a player in a server level.
        if (!(player.level() instanceof ServerLevel) || player.level().isClientSide())
            return;
        // Zones in every level are removed. Ownerless glass zones are never removed here.
        for (List<AccelZone> list : ACCEL.values())
            list.removeIf(z -> player.getUUID().equals(z.owner));
    }

    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide())
            return;
        // Exits early when no field exists, which is the common case on most ticks.
        if (SLOW_BY_OWNER.isEmpty())
            return;
        // Frozen entities are handled by the freeze pulse, not the slow field.
        if (TimestopHandler.isFrozen(entity)) {
            return;
        }
        // Living entities never reach the projectile path. Living entities that are neither Mob
        // nor Player are left alone by applyTimeSlowMovementPre.
        if (entity instanceof LivingEntity le) {
            applyTimeSlowMovementPre(le);
            return;
        }
        if (entity instanceof Projectile p) {
            applyProjectileSlow(p);
        }
    }

    /**
     * Applies only the first field whose box meets the projectile, then returns. Fields whose
     * owner also owns the projectile are skipped, so a player's own shots keep full speed.
     */
    private static void applyProjectileSlow(Projectile projectile) {
        if (SLOW_BY_OWNER.isEmpty())
            return;
        Entity ownerEntity = projectile.getOwner();
        for (Map.Entry<UUID, SlowField> en : SLOW_BY_OWNER.entrySet()) {
            UUID ownerId = en.getKey();
            if (ownerEntity != null && ownerEntity.getUUID().equals(ownerId))
                continue;
            // Looks the owner up in the projectile's own level, so a field whose owner is in
            // another dimension has no effect here.
            Player owner = projectile.level().getPlayerByUUID(ownerId);
            if (owner == null || !owner.isAlive())
                continue;
            AABB box = fieldAabb(owner.blockPosition(), en.getValue().halfWidth);
            if (!box.intersects(projectile.getBoundingBox()))
                continue;
            float f = en.getValue().horizontalFactor;
            Vec3 d = projectile.getDeltaMovement();
            // Unlike the living-entity path, this scales all three velocity parts. With f = 0.5,
            // (1.0, -0.2, 0) becomes (0.5, -0.1, 0).
            projectile.setDeltaMovement(d.x * f, d.y * f, d.z * f);
            // At a factor of 0.25 or below, gravity is also switched off for the projectile. This
            // class never switches it back on.
            if (f <= 0.25f) {
                projectile.setNoGravity(true);
            }
            return;
        }
    }

    /**
     * Only mobs and players are slowed.
     */
    private static void applyTimeSlowMovementPre(LivingEntity target) {
        if (!(target instanceof Mob) && !(target instanceof Player)) {
            return;
        }
        if (SLOW_BY_OWNER.isEmpty())
            return;
        // A field owner is slowed by their own factor wherever they stand, and does not go on to
        // check other players' fields.
        if (target instanceof Player p && SLOW_BY_OWNER.containsKey(p.getUUID())) {
            SlowField own = SLOW_BY_OWNER.get(p.getUUID());
            float f = own.horizontalFactor;
            Vec3 d = p.getDeltaMovement();
            // Only horizontal speed is scaled, so falling and jumping keep their full vertical
            // speed.
            p.setDeltaMovement(d.x * f, d.y, d.z * f);
            // Flags the player so the server sends the changed velocity to that player's client.
            p.hurtMarked = true;
            return;
        }
        // Applies the first field whose box meets the target, then returns. The map's iteration
        // order is not defined, so when fields overlap, which factor applies is not fixed. With f
        // = 0.3, (0.2, 0.1, 0.4) becomes (0.06, 0.1, 0.12).
        for (Map.Entry<UUID, SlowField> en : SLOW_BY_OWNER.entrySet()) {
            UUID ownerId = en.getKey();
            if (target.getUUID().equals(ownerId))
                continue;
            Player owner = target.level().getPlayerByUUID(ownerId);
            if (owner == null || !owner.isAlive())
                continue;
            AABB box = fieldAabb(owner.blockPosition(), en.getValue().halfWidth);
            if (!box.intersects(target.getBoundingBox()))
                continue;
            SlowField field = en.getValue();
            float f = field.horizontalFactor;
            Vec3 d = target.getDeltaMovement();
            target.setDeltaMovement(d.x * f, d.y, d.z * f);
            if (target instanceof Player)
                target.hurtMarked = true;
            return;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Does nothing until the server reports itself ready. After that, snowflakes are spawned
        // first and then each level's acceleration zones are ticked.
        if (!server.isReady())
            return;
        spawnCadenceTimeSnowflakes(server);
        for (ServerLevel sl : server.getAllLevels()) {
            tickAccel(sl);
        }
    }

    private static void spawnCadenceTimeSnowflakes(MinecraftServer server) {
        // The config count is spawned around each live, online field owner on every tick. A value
        // of 0 or less turns this off.
        int nSlow = cfg().timeControlSnowflakesPerTick;
        if (nSlow > 0 && !SLOW_BY_OWNER.isEmpty()) {
            for (UUID ownerId : SLOW_BY_OWNER.keySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(ownerId);
                if (player == null || !player.isAlive())
                    continue;
                ServerLevel sl = player.serverLevel();
                RandomSource rand = sl.random;
                // Fetches the field again and skips it if null, because it may have been removed
                // after the key was read.
                SlowField field = SLOW_BY_OWNER.get(ownerId);
                if (field == null)
                    continue;
                spawnSnowflakesInAabb(sl, fieldAabb(player.blockPosition(), field.halfWidth), rand, nSlow);
            }
        }
    }

    /**
     * Places each particle at a uniformly random point in the box, one per sendParticles call,
     * with no spread or speed. In a box 6 blocks wide, x falls in [minX, minX + 6).
     */
    private static void spawnSnowflakesInAabb(ServerLevel level, AABB box, RandomSource rand, int count) {
        if (count <= 0)
            return;
        double sx = box.maxX - box.minX;
        double sy = box.maxY - box.minY;
        double sz = box.maxZ - box.minZ;
        for (int i = 0; i < count; i++) {
            double x = box.minX + rand.nextDouble() * sx;
            double y = box.minY + rand.nextDouble() * sy;
            double z = box.minZ + rand.nextDouble() * sz;
            level.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 1, 0, 0, 0, 0);
        }
    }

    private static boolean accelGlassStillPresent(ServerLevel level, AccelZone zone) {
        // A zone lasts only while the acceleration glass block is still at its recorded position.
        return level.getBlockState(zone.glass).is(NightmareBlocks.CADENCE_ACCEL_GLASS.get());
    }

    /**
     * Each tick, every zone first checks that its glass is still there and is removed if not. It
     * then walks each block between its inclusive corners. A block shared by overlapping zones is
     * processed once per tick, tracked by packed position. Each block gets `bonus` extra random
     * ticks and `bonus` extra block-entity ticks.
     */
    private static void tickAccel(ServerLevel level) {
        List<AccelZone> list = ACCEL.get(level);
        if (list == null || list.isEmpty())
            return;
        RandomSource rand = level.random;
        int bonus = cfg().blockAccelBonusRandomTicks;
        HashSet<Long> processedThisTick = new HashSet<>();
        Iterator<AccelZone> it = list.iterator();
        while (it.hasNext()) {
            AccelZone zone = it.next();
            if (!accelGlassStillPresent(level, zone)) {
                it.remove();
                continue;
            }
            for (BlockPos cursor : BlockPos.betweenClosed(zone.min, zone.max)) {
                // betweenClosed returns one mutable cursor that it reuses, so the position is
                // copied before being stored or passed on.
                BlockPos pos = cursor.immutable();
                // add returns false when a zone processed earlier this tick already handled this
                // position.
                if (!processedThisTick.add(pos.asLong()))
                    continue;
                // Skips positions in chunks the level is not currently ticking.
                if (!level.shouldTickBlocksAt(pos))
                    continue;
                BlockState state = level.getBlockState(pos);
                if (state.isAir())
                    continue;
                FluidState fluid = state.getFluidState();
                // Skips flowing fluid. Source fluid and blocks without fluid go on.
                if (!fluid.isEmpty() && !fluid.isSource())
                    continue;
                // The same state, read once, is used for every extra random tick at this position.
                if (state.isRandomlyTicking()) {
                    for (int i = 0; i < bonus; i++) {
                        state.randomTick(level, pos, rand);
                    }
                }
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    extraTickBlockEntity(level, pos, state, be, bonus);
                }
            }
        }
    }

    /**
     * Prefers the ticker from the block's EntityBlock and falls back to the state's ticker. If
     * neither gives one, nothing is ticked. The cast is unchecked because both return a ticker
     * typed to the block entity's own class.
     */
    @SuppressWarnings("unchecked")
    private static void extraTickBlockEntity(ServerLevel level, BlockPos pos, BlockState state, BlockEntity be,
            int times) {
        // A bonus of zero or less from the config means no extra block-entity ticks.
        if (times <= 0)
            return;
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) eb.getTicker(level, state,
                    be.getType());
            if (ticker != null) {
                for (int i = 0; i < times; i++) {
                    ticker.tick(level, pos, state, be);
                }
                return;
            }
        }
        BlockEntityTicker<BlockEntity> fallback = (BlockEntityTicker<BlockEntity>) state.getTicker(level, be.getType());
        if (fallback != null) {
            for (int i = 0; i < times; i++) {
                fallback.tick(level, pos, state, be);
            }
        }
    }

    /**
     * horizontalFactor multiplies velocity, and halfWidth sizes the box built by fieldAabb around
     * the owner.
     */
    private record SlowField(float horizontalFactor, int halfWidth) {
    }

    public static void spawnDenseSnowflakes(ServerLevel level, AABB box, int count) {
        spawnSnowflakesInAabb(level, box, level.random, count);
    }

    /**
     * owner is null for zones created from placed glass. min and max are inclusive block corners.
     */
    private static final class AccelZone {
        @Nullable
        final UUID owner;
        final BlockPos glass;
        final BlockPos min;
        final BlockPos max;

        private AccelZone(@Nullable UUID owner, BlockPos glass, BlockPos min, BlockPos max) {
            this.owner = owner;
            this.glass = glass;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Returns false when the player does not have the Cadence skill.
     */
    public static boolean isCadenceMastered(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.CADENCE.get())
                .map(instance -> instance.isMastered(player))
                .orElse(false);
    }

    public static boolean isGabrielMastered(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.GABRIEL.get())
                .map(instance -> instance.isMastered(player))
                .orElse(false);
    }

    public static boolean isCadenceOrGabrielMastered(Player player) {
        // Checks Cadence first and only checks Gabriel if Cadence is not mastered.
        return isCadenceMastered(player) || isGabrielMastered(player);
    }
}
