package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.life.SubordinateLife;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * CLAIMS and BIRTH_WARNINGS live only in memory and are cleared when the server stops. Hand-picked
 * beds persist through NationBeds, and automatic claims are rebuilt by worker ticks.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationHousing {

    private static final String TAG_HOME = "trnightmare_home_bed";
    private static final String TAG_HOME_DIM = "trnightmare_home_dim";
    private static final String TAG_HOME_CHECK = "trnightmare_home_check";
    private static final String TAG_ASSIGNED = "trnightmare_home_assigned";

    private static final int CHECK_TICKS = 600;
    /** Radius scanned for an unclaimed bed around the nation entrance / a mob. */
    private static final int SEARCH_RADIUS = 16;
    private static final int SEARCH_HEIGHT = 4;
    private static final int BIRTH_BED_RADIUS = 24;
    /** Minimum gap between identical "needs a bed" warnings per player. */
    private static final long BIRTH_WARNING_TICKS = 2400;

    /** Morale multiplier when a subordinate is neither housed nor fed. */
    private static final float NEGLECTED = 0.85f;
    /** Bonus for being housed AND fed. */
    private static final float HOUSED_AND_FED = 1.10f;

    /** "levelKey|bedLong" -> mob UUID. Head positions only. */
    private static final Map<String, UUID> CLAIMS = new HashMap<>();
    /**
     * Player UUID to the game time of that player's last "needs a bed" warning.
     */
    private static final Map<UUID, Long> BIRTH_WARNINGS = new HashMap<>();

    private NationHousing() {}

    /** Has a resolvable bed (any dimension). */
    public static boolean isHoused(LivingEntity worker) {
        return worker.getPersistentData().contains(TAG_HOME);
    }

    /** Bed head, only when it's in the worker's current dimension. */
    @Nullable
    public static BlockPos home(LivingEntity worker) {
        CompoundTag tag = worker.getPersistentData();
        if (!tag.contains(TAG_HOME)) return null;
        // A home in another dimension reads as null here, yet isHoused stays true. Such a worker
        // keeps the housed morale bonus but walks to the anchor.
        if (!tag.getString(TAG_HOME_DIM).equals(
                worker.level().dimension().location().toString())) return null;
        return BlockPos.of(tag.getLong(TAG_HOME));
    }

    /** Housed + fed gives a mood bonus; missing both is a penalty; missing one is neutral. */
    public static float morale(@Nullable ServerPlayer owner, LivingEntity worker) {
        // Without an owner or nation there is nothing to judge, so morale is neutral.
        if (owner == null) return 1.0f;
        Nation nation = NationService.nationOf(owner);
        if (nation == null) return 1.0f;
        boolean housed = isHoused(worker);
        // With nation upkeep disabled every subordinate counts as fed.
        boolean fed = nation.fed() || !NationEconomy.upkeepEnabled(owner.getServer());
        // Nation morale factor from subordinate life applies on top.
        float spirit = SubordinateLife.nationMoraleFactor(owner);
        // With spirit 1.0 this gives 1.10, neglect gives 0.85, and housed-or-fed gives 1.0.
        if (housed && fed) return HOUSED_AND_FED * spirit;
        if (housed || fed) return spirit;
        return NEGLECTED * spirit;
    }

    /** Throttled upkeep of one worker's claim: keep, re-seat, or re-find a bed. */
    public static void tick(ServerLevel level, LivingEntity worker, ServerPlayer owner, BlockPos anchorPos) {
        CompoundTag tag = worker.getPersistentData();
        long now = level.getGameTime();
        // Skip while fewer than CHECK_TICKS (600 ticks, 30 seconds at 20 per second) have passed.
        // A stored stamp later than now never matches, so the check runs again.
        if (tag.contains(TAG_HOME_CHECK) && now >= tag.getLong(TAG_HOME_CHECK)
                && now - tag.getLong(TAG_HOME_CHECK) < CHECK_TICKS) return;
        // The stamp is written before any early return, so every outcome below is throttled
        // equally.
        tag.putLong(TAG_HOME_CHECK, now);

        Nation nation = NationService.nationOf(owner);
        if (nation == null) {
            if (!tag.getBoolean(TAG_ASSIGNED)) clearHome(worker);
            return;
        }

        BlockPos claimed = home(worker);
        if (tag.getBoolean(TAG_ASSIGNED)) {
            // Player picked this bed for them: keep it while the bed stands;
            // once it is gone, drop the reservation and search like anyone else.
            if (claimed == null || !level.isLoaded(claimed)) return;
            if (isHeadOfBed(level.getBlockState(claimed))) {
                // The claim is rewritten on every check because CLAIMS is emptied on server stop.
                CLAIMS.put(key(level, claimed), worker.getUUID());
                return;
            }
            NationBeds.get(level.getServer()).release(key(level, claimed));
            tag.remove(TAG_ASSIGNED);
            clearHome(worker);
            claimed = null;
        }
        if (claimed != null) {
            // Loaded bed, still a bed, still in the nation, still unshared: keep it.
            // An unloaded bed is left alone until the chunk returns.
            if (!level.isLoaded(claimed)) return;
            // claimFor writes the claim, so it runs last. Otherwise a broken or unowned bed could
            // be claimed.
            if (isHeadOfBed(level.getBlockState(claimed))
                    && nation.owns(level.dimension(), ChunkPos.asLong(claimed))
                    && claimFor(level, claimed, worker)) return;
            // Bed broken, ownership lost, or claimed by another worker: find another.
            clearHome(worker);
        }

        BlockPos candidate = findFreeBed(level, nation, anchorPos, worker);
        // The second search only runs when the worker is at least SEARCH_RADIUS from the anchor.
        // Nearer, both scan areas would largely overlap.
        if (candidate == null && !worker.blockPosition().closerThan(anchorPos, SEARCH_RADIUS)) {
            // Worker far from the anchor: settle near where they are.
            candidate = findFreeBed(level, nation, worker.blockPosition(), worker);
        }
        if (candidate != null) {
            tag.putLong(TAG_HOME, candidate.asLong());
            tag.putString(TAG_HOME_DIM, level.dimension().location().toString());
            CLAIMS.put(key(level, candidate), worker.getUUID());
        }
    }

    /** Walk the worker to their bed, or back to the anchor when unhoused. */
    public static void goHome(ServerLevel level, LivingEntity worker, BlockPos anchorPos) {
        if (!(worker instanceof Mob mob)) return;
        BlockPos home = home(worker);
        BlockPos target = (home != null && level.isLoaded(home)) ? home : anchorPos;
        // 4.0 is squared distance, so the worker stops within 2 blocks of the bed's centre.
        if (worker.distanceToSqr(target.getX() + 0.5, target.getY(), target.getZ() + 0.5) > 4.0) {
            mob.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
        } else {
            mob.getNavigation().stop();
        }
    }

    /**
     * Birth gate: inside nation territory, if no free bed is near the parent,
     * the birth is prevented and the player is told.
     */
    public static boolean allowBirth(ServerPlayer owner, Mob parent) {
        Nation nation = NationService.nationOf(owner);
        if (nation == null || !(parent.level() instanceof ServerLevel level)) return true;
        if (!nation.owns(level.dimension(), ChunkPos.asLong(parent.blockPosition()))) return true;
        // A null worker makes every claimed or reserved bed count as taken.
        if (findFreeBed(level, nation, parent.blockPosition(), null, BIRTH_BED_RADIUS) != null) {
            return true;
        }
        long now = level.getGameTime();
        Long last = BIRTH_WARNINGS.get(owner.getUUID());
        // now < last restarts the throttle if the clock reads earlier than the stored time.
        // Otherwise warnings are spaced 2400 ticks (2 minutes) apart.
        if (last == null || now < last || now - last >= BIRTH_WARNING_TICKS) {
            BIRTH_WARNINGS.put(owner.getUUID(), now);
            owner.sendSystemMessage(Component.translatable(
                            "trnightmare.nation.msg.birth_needs_bed", parent.getDisplayName())
                    .withStyle(ChatFormatting.YELLOW));
        }
        return false;
    }

    /** Drop a worker's claim and forget their home. */
    public static void clearHome(LivingEntity worker) {
        CompoundTag tag = worker.getPersistentData();
        if (tag.contains(TAG_HOME) && worker.level() instanceof ServerLevel level) {
            String k = level.dimension().location() + "|" + tag.getLong(TAG_HOME);
            // The two-argument remove only drops the entry if it still maps to this worker, so a
            // bed taken over by someone else stays claimed.
            CLAIMS.remove(k, worker.getUUID());
        }
        tag.remove(TAG_HOME);
        tag.remove(TAG_HOME_DIM);
    }

    /** True when this worker's bed was hand-assigned. */
    public static boolean isAssigned(LivingEntity worker) {
        return worker.getPersistentData().getBoolean(TAG_ASSIGNED);
    }

    /** Map any clicked half of a bed to its head position. */
    @Nullable
    public static BlockPos bedHead(ServerLevel level, BlockPos clicked) {
        BlockState state = level.getBlockState(clicked);
        if (!(state.getBlock() instanceof BedBlock)) return null;
        // FACING points from the foot toward the head, so stepping once that way from the foot
        // reaches the head.
        return state.getValue(BedBlock.PART) == BedPart.HEAD
                ? clicked : clicked.relative(state.getValue(BedBlock.FACING));
    }

    /** Who has this bed reserved, if anyone. */
    @Nullable
    public static UUID reservedBy(ServerLevel level, BlockPos head) {
        return NationBeds.get(level.getServer()).holder(key(level, head));
    }

    /**
     * Manually reserve {@code head} for {@code worker}. Replaces any previous
     * lock for the bed and any previous bed for the worker; the evicted worker
     * re-finds an automatic bed on their next tick.
     */
    public static void assign(ServerLevel level, LivingEntity worker, BlockPos head) {
        NationBeds registry = NationBeds.get(level.getServer());
        String k = key(level, head);
        UUID previous = registry.holder(k);
        // Only a previous holder loaded in this level has its tags cleared here.
        if (previous != null && !previous.equals(worker.getUUID())
                && level.getEntity(previous) instanceof LivingEntity old) {
            old.getPersistentData().remove(TAG_ASSIGNED);
            clearHome(old);
        }
        // Drops the worker's old automatic claim before the new home overwrites its tags.
        clearHome(worker);
        registry.reserve(k, worker.getUUID());
        CompoundTag tag = worker.getPersistentData();
        tag.putLong(TAG_HOME, head.asLong());
        tag.putString(TAG_HOME_DIM, level.dimension().location().toString());
        tag.putBoolean(TAG_ASSIGNED, true);
        // Removing the stamp makes the next tick re-check this worker at once.
        tag.remove(TAG_HOME_CHECK);
        CLAIMS.put(k, worker.getUUID());
    }

    /** Remove a bed's lock and return the evicted worker's UUID, if any. */
    @Nullable
    public static UUID release(ServerLevel level, BlockPos head) {
        String k = key(level, head);
        UUID old = NationBeds.get(level.getServer()).release(k);
        // Removes the claim whoever held it, not just the reserved worker.
        CLAIMS.remove(k);
        if (old != null && level.getEntity(old) instanceof LivingEntity worker) {
            worker.getPersistentData().remove(TAG_ASSIGNED);
            clearHome(worker);
        }
        return old;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive one server in the same process, so stale keys would otherwise carry
        // into the next world.
        CLAIMS.clear();
        BIRTH_WARNINGS.clear();
    }

    /** Nearest free owned bed, excluding beds claimed by OTHER living workers. */
    @Nullable
    private static BlockPos findFreeBed(ServerLevel level, Nation nation, BlockPos center,
                                        @Nullable LivingEntity forWorker) {
        return findFreeBed(level, nation, center, forWorker, SEARCH_RADIUS);
    }

    @Nullable
    private static BlockPos findFreeBed(ServerLevel level, Nation nation, BlockPos center,
                                        @Nullable LivingEntity forWorker, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan covers (2r+1)² × (2·SEARCH_HEIGHT+1) positions: 33·33·9 = 9801 at radius 16,
        // and 49·49·9 = 21609 at radius 24.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -SEARCH_HEIGHT; dy <= SEARCH_HEIGHT; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!level.isLoaded(cursor)) continue;
                    if (!isHeadOfBed(level.getBlockState(cursor))) continue;
                    if (!nation.owns(level.dimension(), ChunkPos.asLong(cursor))) continue;
                    double d = cursor.distSqr(center);
                    // The cheap distance filter runs before claimedByOther, which looks up
                    // entities and may remove claims. On equal distances the first bed found wins.
                    if (d >= bestDist) continue;
                    if (claimedByOther(level, cursor, forWorker)) continue;
                    best = cursor.immutable();
                    bestDist = d;
                }
            }
        }
        return best;
    }

    /** Claim a bed for a worker; false when another worker owns it. */
    private static boolean claimFor(ServerLevel level, BlockPos pos, LivingEntity worker) {
        if (claimedByOther(level, pos, worker)) return false;
        CLAIMS.put(key(level, pos), worker.getUUID());
        return true;
    }

    private static boolean claimedByOther(ServerLevel level, BlockPos pos,
                                          @Nullable LivingEntity forWorker) {
        String k = key(level, pos);
        UUID manual = NationBeds.get(level.getServer()).holder(k);
        // A manual reservation overrides any automatic claim for the same bed.
        if (manual != null) {
            // Hand-assigned beds belong to their worker alone.
            return forWorker == null || !manual.equals(forWorker.getUUID());
        }
        UUID holder = CLAIMS.get(k);
        if (holder == null || (forWorker != null && holder.equals(forWorker.getUUID()))) return false;
        Entity mob = level.getEntity(holder);
        if (mob instanceof LivingEntity living && living.isAlive()
                && pos.equals(home(living))
                && LeaderJobAssignmentHelper.hasStoredJob(living)) {
            // A living, employed holder whose home is still this bed keeps it.
            return true;
        }
        // Dead, re-homed, or put out of work: drop the stale claim.
        CLAIMS.remove(k);
        return false;
    }

    private static boolean isHeadOfBed(BlockState state) {
        return state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    private static String key(ServerLevel level, BlockPos pos) {
        // Format is "dimension|packedPos". It must match the string built in clearHome and the
        // keys used by NationBeds.
        return level.dimension().location() + "|" + pos.asLong();
    }
}
