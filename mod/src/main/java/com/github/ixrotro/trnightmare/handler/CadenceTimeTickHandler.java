/*
 * Runs three server-side Cadence effects: time slow, time freeze and block acceleration. Each
 * player may own one slow field, stored by UUID. On every entity pre-tick, entities caught by the
 * shared freeze pulses skip their tick. Otherwise, mobs, players and projectiles inside an alive
 * owner's box, centred on the owner's current block, have their velocity scaled. Accelerator zones
 * are stored per level, and on each server post-tick they give the blocks inside extra random and
 * block-entity ticks until their glass block is gone. The same post-tick also spawns snowflake
 * particles in slow fields and freeze pulse boxes.
 */
package com.github.ixrotro.trnightmare.handler;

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
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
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

/**
 * Cadence time field: horizontal {@linkplain #setTimeSlow slow} and {@linkplain #addFreezePulse freeze}.
 */
public final class CadenceTimeTickHandler {

    /**
     * Default-constructed settings, used whenever the registry has no root config or no Cadence
     * section.
     */
    private static final NightmareUniqueSkillConfig.Cadence FALLBACK = new NightmareUniqueSkillConfig.Cadence();

    /**
     * Looks the config up on each call instead of caching it, and falls back to FALLBACK when
     * either level is null.
     */
    private static NightmareUniqueSkillConfig.Cadence cfg() {
        NightmareUniqueSkillConfig root =
                ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.cadence != null ? root.cadence : FALLBACK;
    }

    private CadenceTimeTickHandler() {}

    /**
     * One slow field per player UUID, and setting a new one replaces the old. Entries stay until
     * clearTimeSlow even if the owner is offline or dead, but such owners are skipped wherever
     * fields are applied.
     */
    private static final Map<UUID, SlowField> SLOW_BY_OWNER = new ConcurrentHashMap<>();

    /** Default Cadence field box using the configured half-width. */
    public static AABB cadenceEntityFieldAabb(BlockPos anchor) {
        return fieldAabb(anchor, cfg().timeControlHalfWidth);
    }

    /**
     * Box around the anchor: −halfWidth..halfWidth−1 on X/Z, −2..+3 blocks vertically.
     */
    public static AABB fieldAabb(BlockPos anchor, int halfWidth) {
        // Example: anchor (0,64,0) with halfWidth 8 gives min block (-8,62,-8) and max block
        // (7,67,7). The +1 below turns the max block into its far face, so the box spans x and z
        // -8..8 (16 blocks) and y 62..68 (6 blocks).
        BlockPos min = anchor.offset(-halfWidth, -2, -halfWidth);
        BlockPos max = anchor.offset(halfWidth - 1, 3, halfWidth - 1);
        return new AABB(
                min.getX(), min.getY(), min.getZ(),
                max.getX() + 1, max.getY() + 1, max.getZ() + 1);
    }

    /**
     * Writes the same inclusive block corners as fieldAabb, using the configured half-width, into
     * slots 0 and 1; the array needs at least two slots.
     */
    public static void cadenceEntityFieldMinMax(BlockPos anchor, BlockPos[] outMinMax) {
        int e = cfg().timeControlHalfWidth;
        outMinMax[0] = anchor.offset(-e, -2, -e);
        outMinMax[1] = anchor.offset(e - 1, 3, e - 1);
    }

    /**
     * Slow entities and projectiles in the field. Entity horizontal velocity is scaled by {@code horizontalFactor}
     * (vertical velocity is left unchanged); projectile velocity is scaled on all axes.
     */
    public static void setTimeSlow(Player player, float horizontalFactor) {
        setTimeSlow(player, horizontalFactor, cfg().timeControlHalfWidth);
    }

    /**
     * Only the server records fields. A factor of 1 leaves speed unchanged, a factor below 1
     * slows, and 0 stops horizontal motion.
     */
    public static void setTimeSlow(Player player, float horizontalFactor, int halfWidth) {
        if (player.level().isClientSide()) {
            return;
        }
        SLOW_BY_OWNER.put(player.getUUID(), new SlowField(horizontalFactor, halfWidth));
    }

    /**
     * Does nothing if the player has no field.
     */
    public static void clearTimeSlow(Player player) {
        SLOW_BY_OWNER.remove(player.getUUID());
    }

    /**
     * Freeze pulses live in TimestopHandler; this overload only supplies the configured
     * half-width.
     */
    public static void addFreezePulse(ServerLevel level, LivingEntity caster, BlockPos anchor, int durationTicks) {
        TimestopHandler.addFreezePulse(level, caster, anchor, durationTicks, cfg().timeControlHalfWidth);
    }

    public static void addFreezePulse(
            ServerLevel level, LivingEntity caster, BlockPos anchor, int durationTicks, int halfWidth) {
        TimestopHandler.addFreezePulse(level, caster, anchor, durationTicks, halfWidth);
    }

    public static boolean shouldFreezeTick(LivingEntity entity) {
        return TimestopHandler.shouldFreezeTick(entity);
    }

    /**
     * Client-side entities are never reported frozen; the server decides using the shared pulse
     * list.
     */
    private static boolean shouldFreezeEntity(Entity entity) {
        if (entity.level().isClientSide()) {
            return false;
        }
        return TimestopHelper.shouldFreezeEntity(entity, TimestopHandler.PULSES);
    }

    // --- Accelerator glass zones ---
    private static final Map<ServerLevel, List<AccelZone>> ACCEL = new ConcurrentHashMap<>();

    /**
     * One accelerator: its owner (null for zones created by glass placement), the glass block
     * whose presence keeps it alive, and the inclusive block corners it speeds up.
     */
    private static final class AccelZone {
        @Nullable final UUID owner;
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
     * Enforces placement limits by owner.
     */
    public static boolean tryPlaceAccelZone(
            ServerLevel level, @Nullable Player player, BlockPos glassPos, BlockPos min, BlockPos max, boolean cadenceMastered
    ) {
        // Creates the level's list on first use, so a rejected placement still leaves an empty
        // list behind.
        List<AccelZone> list = ACCEL.computeIfAbsent(level, l -> new ArrayList<>());
        if (player != null) {
            // Example: an unmastered player who already owns 2 zones in this level gets false for
            // a third. The count is per level, since each level keeps its own list.
            int maxZones = cadenceMastered ? 4 : 2;
            long count = list.stream().filter(z -> player.getUUID().equals(z.owner)).count();
            if (count >= maxZones) {
                return false;
            }
        }
        // A null player is stored as a null owner, which counts toward no player's limit and is
        // not removed by removeAccelZonesIfMatch.
        list.add(new AccelZone(player != null ? player.getUUID() : null, glassPos, min, max));
        return true;
    }

    /**
     * Called when a temporary glass block is placed. Registers an ownerless zone, so no per-player limit applies.
     */
    public static void onAccelGlassPlaced(ServerLevel level, BlockPos glassPos) {
        // The accelerator is centered on the glass block.
        BlockPos[] mm = new BlockPos[2];
        // The box matches the default Cadence field: the configured half-width on x and z, from
        // two blocks below the glass to three above it.
        cadenceEntityFieldMinMax(glassPos, mm);
        tryPlaceAccelZone(level, null, glassPos, mm[0], mm[1], false);
    }

    /** Called when a temporary glass block is no longer at {@code glassPos}. */
    public static void onAccelGlassRemoved(ServerLevel level, BlockPos glassPos) {
        List<AccelZone> list = ACCEL.get(level);
        if (list == null) {
            return;
        }
        // Removes every zone tied to this glass position, including several registered at the same
        // spot.
        list.removeIf(z -> glassPos.equals(z.glass));
    }

    /**
     * Same as {@link #onAccelGlassRemoved}.
     */
    public static void discardAccelZoneAtGlass(ServerLevel level, BlockPos glassPos) {
        List<AccelZone> list = ACCEL.get(level);
        if (list == null) {
            return;
        }
        list.removeIf(z -> glassPos.equals(z.glass));
    }

    /** Removes all accelerator zones owned by this player. */
    public static void removeAccelZonesIfMatch(Player player) {
        // Accelerator zones exist only on the server, so a client-side call returns early.
        if (!(player.level() instanceof ServerLevel) || player.level().isClientSide()) {
            return;
        }
        // Scans every level's list, because a player's zones may sit in levels other than the one
        // they are in now.
        for (List<AccelZone> list : ACCEL.values()) {
            list.removeIf(z -> player.getUUID().equals(z.owner));
        }
    }

    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        if (!(entity instanceof LivingEntity le)) {
            // Cancelling the pre-tick event skips the projectile's own tick, so its normal
            // movement update does not run while TimeFreezeProjectileHelper.onFreezeTick handles
            // it.
            if (entity instanceof Projectile p && shouldFreezeEntity(p)) {
                TimeFreezeProjectileHelper.onFreezeTick(p);
                event.setCanceled(true);
                return;
            }
            // Projectiles that are not frozen can still be slowed.
            if (entity instanceof Projectile p) {
                applyProjectileSlow(p);
            }
            return;
        }
        // Frozen living entities skip their whole tick, and freezing wins over slowing because the
        // slow step is never reached.
        if (shouldFreezeEntity(le)) {
            event.setCanceled(true);
            return;
        }
        applyTimeSlowMovementPre(le);
    }

    /**
     * Scales the projectile by the first field it overlaps, skipping fields owned by its shooter
     * and fields whose owner is absent or dead. The scaling repeats on every tick inside the
     * field, so it compounds: with factor 0.5, a speed of 1.0 becomes 0.5, 0.25, then 0.125 over
     * three ticks, before the projectile's own physics.
     */
    private static void applyProjectileSlow(Projectile p) {
        if (SLOW_BY_OWNER.isEmpty()) {
            return;
        }
        Entity ownerEntity = p.getOwner();
        for (Map.Entry<UUID, SlowField> en : SLOW_BY_OWNER.entrySet()) {
            UUID ownerId = en.getKey();
            if (ownerEntity != null && ownerEntity.getUUID().equals(ownerId)) {
                continue;
            }
            Player owner = p.level().getPlayerByUUID(ownerId);
            if (owner == null || !owner.isAlive()) {
                continue;
            }
            AABB box = fieldAabb(owner.blockPosition(), en.getValue().halfWidth);
            if (!box.intersects(p.getBoundingBox())) {
                continue;
            }
            float f = en.getValue().horizontalFactor;
            Vec3 d = p.getDeltaMovement();
            p.setDeltaMovement(d.x * f, d.y * f, d.z * f);
            // At factor 0.25 or lower, gravity is switched off as well; the flag is not restored
            // here when the projectile leaves.
            if (f <= 0.25f) {
                p.setNoGravity(true);
            }
            // Only one field applies per tick even where several overlap, and which one is found
            // first depends on map iteration order.
            return;
        }
    }

    /**
     * Scales the horizontal velocity of mobs and players before their tick; vertical velocity is
     * kept, so falling and jumping are not scaled.
     */
    private static void applyTimeSlowMovementPre(LivingEntity target) {
        // Slow only Mobs and Players; other living entities are not slowed.
        if (!(target instanceof Mob) && !(target instanceof Player)) {
            return;
        }
        if (SLOW_BY_OWNER.isEmpty()) {
            return;
        }
        // A field owner is slowed by their own factor regardless of position.
        if (target instanceof Player p && SLOW_BY_OWNER.containsKey(p.getUUID())) {
            SlowField own = SLOW_BY_OWNER.get(p.getUUID());
            float f = own.horizontalFactor;
            Vec3 d = p.getDeltaMovement();
            p.setDeltaMovement(d.x * f, d.y, d.z * f);
            // Marks the player so the server sends the changed velocity to the client, which
            // otherwise drives its own movement.
            p.hurtMarked = true;
            return;
        }
        for (Map.Entry<UUID, SlowField> en : SLOW_BY_OWNER.entrySet()) {
            UUID ownerId = en.getKey();
            if (target.getUUID().equals(ownerId)) {
                continue;
            }
            Player owner = target.level().getPlayerByUUID(ownerId);
            if (owner == null || !owner.isAlive()) {
                continue;
            }
            AABB box = fieldAabb(owner.blockPosition(), en.getValue().halfWidth);
            // Uses the owner's current block position, so the field moves with its owner from tick
            // to tick.
            if (!box.intersects(target.getBoundingBox())) {
                continue;
            }
            var field = en.getValue();
            float f = field.horizontalFactor;
            Vec3 d = target.getDeltaMovement();
            target.setDeltaMovement(d.x * f, d.y, d.z * f);
            if (target instanceof Player) {
                target.hurtMarked = true;
            }
            // Like projectiles, a target inside several fields is slowed only by the first one
            // found, and the scaling repeats every tick while it stays inside.
            return;
        }
    }

    /**
     * Runs after each server tick, doing nothing until the server reports ready, then spawns
     * snowflakes and ticks accelerator zones in every level.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!server.isReady()) {
            return;
        }
        spawnCadenceTimeSnowflakes(server);
        for (ServerLevel sl : server.getAllLevels()) {
            tickAccel(sl);
        }
    }

    /**
     * Per-tick particle counts come from the config; a value of zero or less disables that kind of
     * particle.
     */
    private static void spawnCadenceTimeSnowflakes(MinecraftServer server) {
        int nSlow = cfg().timeControlSnowflakesPerTick;
        int nFreeze = cfg().timeFreezeSnowflakesPerTick;
        if (nSlow > 0 && !SLOW_BY_OWNER.isEmpty()) {
            for (UUID ownerId : SLOW_BY_OWNER.keySet()) {
                // Owners are looked up across all levels, so the particles appear in whatever
                // level the owner is in now.
                ServerPlayer player = server.getPlayerList().getPlayer(ownerId);
                if (player == null || !player.isAlive()) {
                    continue;
                }
                ServerLevel sl = player.serverLevel();
                RandomSource rand = sl.random;
                // A field removed after its key was read yields null here and is skipped.
                var field = SLOW_BY_OWNER.get(ownerId);
                if (field == null) {
                    continue;
                }
                spawnSnowflakesInAabb(sl, fieldAabb(player.blockPosition(), field.halfWidth), rand, nSlow);
            }
        }
        if (nFreeze > 0 && !TimestopHandler.PULSES.isEmpty()) {
            for (TimestopHandler.TimeStopPulse pulse : TimestopHandler.PULSES) {
                // Pulses store their dimension as a string id; a pulse whose id does not parse, or
                // names no loaded level, gets no particles.
                ServerLevel sl = serverLevelForKey(server, pulse.levelKey);
                if (sl == null) {
                    continue;
                }
                spawnSnowflakesInAabb(sl, pulse.box, sl.random, nFreeze);
            }
        }
    }

    @Nullable
    private static ServerLevel serverLevelForKey(MinecraftServer server, String dimensionId) {
        ResourceLocation id = ResourceLocation.tryParse(dimensionId);
        if (id == null) {
            return null;
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        return server.getLevel(key);
    }

    /**
     * Puts each particle at its own uniform random point inside the box, sending one particle with
     * no spread and no speed per call.
     */
    private static void spawnSnowflakesInAabb(ServerLevel level, AABB box, RandomSource rand, int count) {
        if (count <= 0) {
            return;
        }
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

    /**
     * A zone stays alive only while the accelerator glass block is still at its position; anything
     * else there, air included, ends it.
     */
    private static boolean accelGlassStillPresent(ServerLevel level, AccelZone zone) {
        return level.getBlockState(zone.glass).is(NightmareBlocks.CADENCE_ACCEL_GLASS.get());
    }

    /**
     * Gives each accelerated block extra ticks on top of its normal ones. With bonus 3, a randomly
     * ticking block inside a zone gets 3 extra randomTick calls per server tick, and a block
     * entity with a ticker gets 3 extra ticker runs.
     */
    private static void tickAccel(ServerLevel level) {
        List<AccelZone> list = ACCEL.get(level);
        if (list == null || list.isEmpty()) {
            return;
        }
        RandomSource rand = level.random;
        int bonus = cfg().blockAccelBonusRandomTicks;
        // Keyed by packed position, so a block covered by overlapping zones in this level is
        // boosted only once per tick.
        HashSet<Long> processedThisTick = new HashSet<>();
        Iterator<AccelZone> it = list.iterator();
        while (it.hasNext()) {
            AccelZone zone = it.next();
            // Zones whose glass is gone are dropped through the iterator, which avoids a
            // ConcurrentModificationException while the list is being walked.
            if (!accelGlassStillPresent(level, zone)) {
                it.remove();
                continue;
            }
            for (BlockPos cursor : BlockPos.betweenClosed(zone.min, zone.max)) {
                // betweenClosed reuses one mutable cursor, so the position is copied before it is
                // stored or passed on.
                BlockPos pos = cursor.immutable();
                // The position is recorded even when its chunk cannot tick, and shouldTickBlocksAt
                // skips positions outside ticking chunks.
                if (processedThisTick.add(pos.asLong()) && level.shouldTickBlocksAt(pos)) {
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    FluidState fluid = state.getFluidState();
                    // Flowing fluid is skipped, but source fluid blocks and blocks waterlogged
                    // with a source are still processed.
                    if (!fluid.isEmpty() && !fluid.isSource()) {
                        continue;
                    }
                    if (state.isRandomlyTicking()) {
                        for (int i = 0; i < bonus; i++) {
                            state.randomTick(level, pos, rand);
                        }
                    }
                    // Block entities are boosted even when the block does not randomly tick; with
                    // a bonus of 0 or less, extraTickBlockEntity does nothing.
                    BlockEntity be = level.getBlockEntity(pos);
                    if (be != null) {
                        extraTickBlockEntity(level, pos, state, be, bonus);
                    }
                }
            }
        }

    }

    /**
     * The unchecked casts let a ticker typed for one block entity class accept a plain
     * BlockEntity; they hold because the ticker is requested for this entity's own type.
     */
    @SuppressWarnings("unchecked")
    private static void extraTickBlockEntity(
            ServerLevel level, BlockPos pos, BlockState state, BlockEntity be, int times
    ) {
        if (times <= 0) {
            return;
        }
        // The block's own getTicker is tried first, and when it yields a ticker the state-level
        // lookup is never used.
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntityTicker<BlockEntity> ticker =
                    (BlockEntityTicker<BlockEntity>) eb.getTicker(level, state, be.getType());
            if (ticker != null) {
                for (int i = 0; i < times; i++) {
                    ticker.tick(level, pos, state, be);
                }
                return;
            }
        }
        // Used for blocks that are not EntityBlock, or when the block returned no ticker; if this
        // is null too, the entity gets no extra ticks.
        BlockEntityTicker<BlockEntity> fallback =
                (BlockEntityTicker<BlockEntity>) (BlockEntityTicker<?>) state.getTicker(level, be.getType());
        if (fallback != null) {
            for (int i = 0; i < times; i++) {
                fallback.tick(level, pos, state, be);
            }
        }
    }

    /**
     * Stored per owner: horizontalFactor scales entity x/z velocity and every projectile axis, and
     * halfWidth sizes the box through fieldAabb.
     */
    private record SlowField(float horizontalFactor, int halfWidth) {}

    /** Spawns snowflake particles at random positions in an AABB. */
    public static void spawnDenseSnowflakes(
            net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.AABB box, int count) {
        spawnSnowflakesInAabb(level, box, level.random, count);
    }

    /**
     * True if the player holds Mastered <b>Cadence</b>.
     */
    public static boolean isCadenceMastered(Player player) {
        // Returns false when the player lacks the skill; otherwise the skill instance decides
        // mastery.
        return SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.CADENCE.get())
                .map(i -> i.isMastered(player))
                .orElse(false);
    }

    /**
     * True if the player holds Mastered <b>Gabriel</b>.
     */
    public static boolean isGabrielMastered(Player player) {
        return SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.GABRIEL.get())
                .map(i -> i.isMastered(player))
                .orElse(false);
    }

    /**
     * True if the player has mastered either Cadence or Gabriel.
     */
    public static boolean isCadenceOrGabrielMastered(Player player) {
        return isCadenceMastered(player) || isGabrielMastered(player);
    }
}
