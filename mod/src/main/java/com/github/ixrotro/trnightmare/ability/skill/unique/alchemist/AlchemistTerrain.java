/*
 * Builds and applies temporary terrain edits: a Plan gathers the block state wanted at each
 * position, and nothing is written to the level until commit. lift, dig and place fill the Plan
 * only after checks for world bounds, loading, existing constructs, protection and per-chunk
 * permission. commit writes the positions that actually change and charges the player for supplied
 * blocks. It then moves living entities out of the new terrain and records a construct with an
 * expiry and a refund in TransmutationData. tick and restoreLoaded later hand constructs to
 * restore, which puts the original blocks back and returns part of the refund.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.feature.nation.NationWorldData;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

public final class AlchemistTerrain {

    private AlchemistTerrain() {}

    /**
     * Packs block x and z into one long with the chunk-key layout, so it serves as a per-column
     * key here, not a chunk key.
     */
    private static long columnKey(int x, int z) {
        return ChunkPos.asLong(x, z);
    }

    /**
     * Leaves out neighbour updates, which is why restore calls updateNeighborsAt itself once every
     * block is back.
     */
    public static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /**
     * Holds the wanted state per position in insertion order. A later put on the same position
     * replaces the state but keeps the first slot, and commit writes in this order.
     */
    public static final class Plan {
        final ServerLevel level;
        final ServerPlayer player;
        final Map<BlockPos, BlockState> next = new LinkedHashMap<>();
        /**
         * Column key mapped to the y just above the highest block raised there; commit uses it to
         * stand entities on the new top.
         */
        final Map<Long, Integer> tops = new HashMap<>();
        /**
         * Per-chunk permission verdicts, so chunkAllowed, and the BreakEvent it posts, runs at
         * most once per chunk per plan.
         */
        final Map<Long, Boolean> chunks = new HashMap<>();
        /**
         * Positions filled from the supply; commit bills only these.
         */
        final Set<BlockPos> supplied = new HashSet<>();
        int fromNothing;
        int lifted;
        /**
         * Starts at -1 so the first non-air block with a destroy time of at least 0 takes over;
         * hardness() clamps the unset value to 0.
         */
        float hardness = -1.0f;
        BlockState material = Blocks.STONE.defaultBlockState();
        @Nullable AlchemistSupply.Supply supply;

        public Plan(ServerLevel level, ServerPlayer player) {
            this.level = level;
            this.player = player;
        }

        public Plan supply(@Nullable AlchemistSupply.Supply supply) {
            this.supply = supply;
            return this;
        }

        /**
         * True only when a supply exists and has a block state to place.
         */
        public boolean supplied() {
            return supply != null && supply.state() != null;
        }

        public int suppliedCount() {
            return supplied.size();
        }

        public int size() {
            return next.size();
        }

        public boolean isEmpty() {
            return next.isEmpty();
        }

        public int fromNothing() {
            return fromNothing;
        }

        public int lifted() {
            return lifted;
        }

        public float hardness() {
            return Math.max(0.0f, hardness);
        }

        public BlockState material() {
            return material;
        }

        /**
         * Stores an immutable copy because callers such as dig pass a MutableBlockPos they keep
         * changing.
         */
        void put(BlockPos pos, BlockState state) {
            next.put(pos.immutable(), state);
        }

        void top(int x, int z, int y) {
            // Keeps the highest top when several lifts touch the same column.
            tops.merge(columnKey(x, z), y, Math::max);
        }

        // Tracks the hardest visible block as the plan's material.
        void visible(BlockState state) {
            if (state.isAir()) return;
            float speed = state.getBlock().defaultDestroyTime();
            // A strict comparison, so a tie keeps the block seen first.
            if (speed > hardness) {
                hardness = speed;
                material = state;
            }
        }

    }

    public static boolean terrainOn() {
        return AlchemistConfig.get().terrainEnabled;
    }

    public static BlockState fallbackBlock() {
        // An unparseable id, an unknown one, or one that resolves to air gives stone.
        ResourceLocation id = ResourceLocation.tryParse(AlchemistConfig.get().fromNothingBlock);
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        return block == null || block == Blocks.AIR ? Blocks.STONE.defaultBlockState() : block.defaultBlockState();
    }

    public static boolean editable(Plan plan, BlockPos pos) {
        ServerLevel level = plan.level;
        // Cheap bounds and loading checks come first. A position already held by a live construct
        // is refused, so constructs never overlap.
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) return false;
        if (TransmutationData.get(level).claimed(pos)) return false;
        long chunk = ChunkPos.asLong(pos);
        // The verdict for the first position checked in a chunk stands for every later position in
        // that chunk during this plan.
        Boolean cached = plan.chunks.get(chunk);
        if (cached == null) {
            cached = chunkAllowed(level, pos, plan.player);
            plan.chunks.put(chunk, cached);
        }
        if (!cached) return false;
        // mayInteract is checked per position and is not cached.
        return plan.player.mayInteract(level, pos);
    }

    public static boolean chunkAllowed(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // A failed check returns false at once. The BreakEvent is posted last, so listeners only
        // see positions that passed every other check.
        if (AlchemistConfig.get().respectMobGriefing
                && !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return false;
        Nation nation = NationService.data(level.getServer()).nationAt(level.dimension(), ChunkPos.asLong(pos));
        // A chunk claimed by a nation needs that nation to be friendly to the player under the
        // siege rules.
        if (nation != null && !NationSiege.friendly(nation, player)) return false;
        if (!FtbChunksCompat.mayEdit(level, pos, player.getUUID())) return false;
        // Rejects positions the player's game mode may not change, such as in adventure or
        // spectator mode.
        if (player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    public static boolean mayEditSingle(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // A fresh plan means no cached chunk verdict from earlier work is reused.
        return editable(new Plan(level, player), pos);
    }

    public static boolean movable(ServerLevel level, BlockPos pos, BlockState state) {
        // Air always counts as movable. Bedrock, unbreakable blocks (negative destroy speed) and
        // wither-immune blocks never do. Block entities and fluid sources depend on the config.
        if (state.isAir()) return true;
        AlchemistConfig cfg = AlchemistConfig.get();
        if (state.is(Blocks.BEDROCK)) return false;
        if (state.getDestroySpeed(level, pos) < 0f) return false;
        if (state.is(BlockTags.WITHER_IMMUNE)) return false;
        if (state.hasBlockEntity() && !cfg.touchBlockEntities) return false;
        if (!cfg.touchFluidSources && state.getFluidState().isSource()) return false;
        return true;
    }

    public static boolean replaceable(ServerLevel level, BlockPos pos, BlockState state) {
        // Only air or replaceable blocks without a block entity can be overwritten. A fluid source
        // also needs the config to allow it.
        if (state.isAir()) return true;
        if (state.getFluidState().isSource() && !AlchemistConfig.get().touchFluidSources) return false;
        return state.canBeReplaced() && !state.hasBlockEntity();
    }

    public static boolean ground(ServerLevel level, BlockPos pos, BlockState state) {
        // Ground means a full collision cube that holds no fluid and is not leaves, so waterlogged
        // full blocks are not ground.
        if (state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES)) {
            return false;
        }
        return state.isCollisionShapeFullBlock(level, pos);
    }

    public static int surface(ServerLevel level, int x, int z, int refY, int up, int down) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans from top to bottom, both ends included. For example, refY 64, up 4, down 8 checks
        // y 68 down to 56 and returns the first ground block that has no ground above it.
        for (int y = refY + up; y >= refY - down; y--) {
            pos.set(x, y, z);
            if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (ground(level, pos, state) && !ground(level, pos.above(), level.getBlockState(pos.above()))) {
                return y;
            }
        }
        // No surface is found in range. lift and dig both return 0 for this sentinel.
        return Integer.MIN_VALUE;
    }

    public static BlockState solidify(ServerLevel level, BlockPos from, BlockState state, int y) {
        // Turns a block being shifted into one that stays put. Fluids become air. Falling blocks
        // become a stone variant. Anything without a full collision cube becomes dirt. Below y 0
        // the deepslate forms are used, judged by the destination y.
        if (state.isAir() || state.getBlock() instanceof LiquidBlock || !state.getFluidState().isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        if (state.getBlock() instanceof FallingBlock) {
            if (state.is(Blocks.SAND) || state.is(Blocks.SUSPICIOUS_SAND)) return Blocks.SANDSTONE.defaultBlockState();
            if (state.is(Blocks.RED_SAND)) return Blocks.RED_SANDSTONE.defaultBlockState();
            if (state.is(Blocks.GRAVEL) || state.is(Blocks.SUSPICIOUS_GRAVEL)) return Blocks.COBBLESTONE.defaultBlockState();
            return y < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
        }
        if (!state.isCollisionShapeFullBlock(level, from)) {
            return y < 0 ? Blocks.COBBLED_DEEPSLATE.defaultBlockState() : Blocks.DIRT.defaultBlockState();
        }
        return state;
    }

    public static boolean ironOre(BlockState state) {
        return state.is(Tags.Blocks.ORES_IRON);
    }

    // Raises a column: first from supplied items, then by shifting the ground up, then from nothing.
    public static int lift(Plan plan, int x, int z, int surface, int height, @Nullable BlockState tip,
                           boolean allowNothing) {
        // A non-positive height or a missing surface lifts nothing.
        if (height <= 0 || surface == Integer.MIN_VALUE) return 0;
        ServerLevel level = plan.level;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int lift = 0;
        // Counts the unbroken run of free cells above the surface. For example, height 5 with
        // stone at surface+3 gives lift 2, and any cell already planned also ends the run.
        for (int i = 1; i <= height; i++) {
            pos.set(x, surface + i, z);
            if (plan.next.containsKey(pos)) break;
            if (!replaceable(level, pos, level.getBlockState(pos))) break;
            if (!editable(plan, pos)) break;
            lift++;
        }
        if (lift == 0) return 0;
        if (plan.supply != null) {
            // fromInv is how many blocks the supply reserves for this column, out of the lift
            // cells.
            int fromInv = plan.supply.reserve(lift);
            // The inventory path runs when something was reserved or the supply does not ask for
            // the ground to be shifted. Otherwise control falls through to shifting.
            if (fromInv > 0 || !plan.supply.groundAfter()) {
                BlockState inv = plan.supply.state();
                int placed = 0;
                for (int i = 1; i <= lift; i++) {
                    BlockPos at = new BlockPos(x, surface + i, z);
                    // The lowest fromInv cells take the supplied block and the rest take the
                    // fallback block. Without allowNothing, the column stops at the supplied
                    // cells: lift 4 and fromInv 1 place 1. tip is not used on this path.
                    if (i <= fromInv && inv != null) {
                        plan.put(at, inv);
                        plan.supplied.add(at);
                        plan.visible(inv);
                    } else if (allowNothing) {
                        BlockState fill = fallbackBlock();
                        plan.put(at, fill);
                        plan.visible(fill);
                        plan.fromNothing++;
                    } else break;
                    placed++;
                }
                if (placed > 0) {
                    // The top is one above the highest placed block, which is where an entity can
                    // stand.
                    plan.top(x, z, surface + placed + 1);
                    plan.lifted += placed;
                }
                return placed;
            }
        }
        AlchemistConfig cfg = AlchemistConfig.get();
        if (cfg.terrainEnabled) {
            // The segment to shift spans lift plus at least one padding block. With lift 3 and
            // padding 2, depth is 5 and surface-4 up to surface must all be movable, editable and
            // unplanned, or the shift is dropped.
            int depth = lift + Math.max(1, cfg.liftDepthPadding);
            int bottom = surface - depth + 1;
            boolean ok = true;
            for (int y = bottom; y <= surface; y++) {
                pos.set(x, y, z);
                BlockState state = level.getBlockState(pos);
                if (plan.next.containsKey(pos) || !movable(level, pos, state) || !editable(plan, pos)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                BlockState[] old = new BlockState[depth];
                // Snapshots the segment before any shifted state is queued.
                for (int y = bottom; y <= surface; y++) old[y - bottom] = level.getBlockState(pos.set(x, y, z));
                // Runs top-down and each y takes the block from y-lift. With lift 3 and depth 5,
                // surface+3 takes the old surface block, while bottom up to bottom+2 have sources
                // below bottom and become air.
                for (int y = surface + lift; y >= bottom; y--) {
                    int src = y - lift;
                    BlockState state = src >= bottom ? old[src - bottom] : Blocks.AIR.defaultBlockState();
                    BlockPos at = new BlockPos(x, y, z);
                    // Shifted blocks go through solidify using their old position for the shape
                    // test and their new y for the deepslate choice.
                    BlockState placed = src >= bottom
                            ? solidify(level, new BlockPos(x, src, z), state, y) : state;
                    if (y == surface + lift && tip != null) placed = tip;
                    // Only blocks above the old surface decide the plan's material and hardness.
                    if (y > surface) plan.visible(placed);
                    plan.put(at, placed);
                }
                plan.top(x, z, surface + lift + 1);
                plan.lifted += lift;
                return lift;
            }
        }
        // Last resort: the whole run is filled with the fallback block, with tip on top, and all
        // of it counts toward fromNothing.
        if (!allowNothing) return 0;
        BlockState fill = fallbackBlock();
        for (int i = 1; i <= lift; i++) {
            BlockState placed = i == lift && tip != null ? tip : fill;
            plan.put(new BlockPos(x, surface + i, z), placed);
            plan.visible(placed);
        }
        plan.top(x, z, surface + lift + 1);
        plan.fromNothing += lift;
        plan.lifted += lift;
        return lift;
    }

    public static int dig(Plan plan, int x, int z, int surface, int depth) {
        // Digs downward from the surface and stops at the first cell that is planned, immovable or
        // not editable. Air counts as movable, so cells that are already air still count as dug.
        if (depth <= 0 || surface == Integer.MIN_VALUE) return 0;
        ServerLevel level = plan.level;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int dug = 0;
        // Unlike lift, dig updates neither tops nor lifted.
        for (int i = 0; i < depth; i++) {
            pos.set(x, surface - i, z);
            BlockState state = level.getBlockState(pos);
            if (plan.next.containsKey(pos)) break;
            if (!movable(level, pos, state)) break;
            if (!editable(plan, pos)) break;
            plan.put(pos, Blocks.AIR.defaultBlockState());
            dug++;
        }
        return dug;
    }

    public static boolean place(Plan plan, BlockPos pos, BlockState state, boolean overFluids) {
        ServerLevel level = plan.level;
        BlockState current = level.getBlockState(pos);
        // With overFluids, any liquid block counts as free, fluid sources included, even when the
        // config stops replaceable from taking them.
        boolean free = replaceable(level, pos, current) || (overFluids && current.getBlock() instanceof LiquidBlock);
        if (plan.next.containsKey(pos) || !free || !editable(plan, pos)) return false;
        BlockState use = state;
        // One supplied block is used only when the supply reserves exactly one. Otherwise the
        // given state is placed and the position is not billed.
        if (plan.supply != null && plan.supply.state() != null && plan.supply.reserve(1) == 1) {
            use = plan.supply.state();
            plan.supplied.add(pos.immutable());
        }
        plan.put(pos, use);
        plan.visible(use);
        return true;
    }

    @Nullable
    public static TransmutationData.Construct commit(Plan plan, AlchemyMethod method, int durationTicks, int hits) {
        ServerLevel level = plan.level;
        List<TransmutationData.Entry> entries = new ArrayList<>();
        List<TransmutationData.Entry> fromInventory = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : plan.next.entrySet()) {
            BlockState original = level.getBlockState(e.getKey());
            // Block states are shared instances, so identity comparison skips positions the plan
            // would leave unchanged; these never become entries.
            if (original == e.getValue()) continue;
            boolean supplied = plan.supplied.contains(e.getKey());
            TransmutationData.Entry entry = new TransmutationData.Entry(
                    e.getKey(), original, e.getValue(), supplied);
            entries.add(entry);
            if (supplied) fromInventory.add(entry);
        }
        int got = 0;
        boolean free = plan.supply == null || plan.supply.free();
        if (!fromInventory.isEmpty() && plan.supply != null) {
            // Unpaid supplied entries are dropped starting from the last queued. For example, 5
            // supplied and got 3 removes indices 4 and 3 and keeps 0 to 2.
            got = free ? fromInventory.size()
                    : AlchemistSupply.take(plan.player, plan.supply.template(), fromInventory.size());
            // Drop the supplied entries the player could not pay for.
            for (int i = fromInventory.size() - 1; i >= got; i--) entries.remove(fromInventory.get(i));
        }
        // If nothing changes, nothing is written and no construct is recorded.
        if (entries.isEmpty()) return null;
        for (TransmutationData.Entry entry : entries) {
            level.setBlock(entry.pos(), entry.placed(), FLAGS);
        }
        AABB box = bounds(entries).inflate(1.0);
        // A living entity within 16 blocks below its column's new top is teleported onto that top.
        // Every entity in range then goes through unstick, which also covers sideways overlap.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            Integer top = plan.tops.get(columnKey(entity.getBlockX(), entity.getBlockZ()));
            if (top != null && entity.getY() < top && entity.getY() > top - 16) {
                entity.teleportTo(entity.getX(), top, entity.getZ());
            }
            unstick(level, entity);
        }
        // A non-positive duration leaves the blocks in place with no construct, so tick never
        // restores them.
        if (durationTicks <= 0) return null;
        // A refund exists only when the supply is not free and some items were taken; its count is
        // the number taken.
        ItemStack refund = free || got <= 0 ? ItemStack.EMPTY : plan.supply.template().copyWithCount(got);
        return TransmutationData.get(level).add(plan.player.getUUID(), method.ordinal(),
                level.getGameTime() + durationTicks, hits, entries, refund);
    }

    public static boolean friendly(ServerPlayer player, UUID owner) {
        // The owner is friendly if they are the player, an Electromaster-friendly owner, or in a
        // nation allied with the player's. A vanilla team alliance in either direction also
        // counts, but only while the owner is online.
        if (owner.equals(player.getUUID())) return true;
        if (ElectromasterWorld.friendlyOwner(player, owner)) return true;
        NationWorldData data = NationService.data(player.server);
        Nation mine = data.nationOf(player.getUUID());
        Nation theirs = data.nationOf(owner);
        if (mine != null && theirs != null && NationDiplomacy.allied(mine, theirs)) return true;
        ServerPlayer other = player.server.getPlayerList().getPlayer(owner);
        return other != null && (player.isAlliedTo(other) || other.isAlliedTo(player));
    }

    public static AABB bounds(List<TransmutationData.Entry> entries) {
        // Starts from sentinel extremes, so an empty list would give an inverted box; both callers
        // check for emptiness first.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (TransmutationData.Entry e : entries) {
            BlockPos p = e.pos();
            x0 = Math.min(x0, p.getX());
            y0 = Math.min(y0, p.getY());
            z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX());
            y1 = Math.max(y1, p.getY());
            z1 = Math.max(z1, p.getZ());
        }
        // Adding 1 to the maxima makes the box cover the full volume of the outermost blocks.
        return new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
    }

    public static void unstick(ServerLevel level, LivingEntity entity) {
        // Tries whole-block steps up to 16 above and moves the entity to floor(y)+dy at the first
        // step with no collision. If all 16 collide, the entity stays where it is.
        if (level.noCollision(entity, entity.getBoundingBox())) return;
        for (int dy = 1; dy <= 16; dy++) {
            AABB moved = entity.getBoundingBox().move(0, dy, 0);
            if (level.noCollision(entity, moved)) {
                entity.teleportTo(entity.getX(), Math.floor(entity.getY()) + dy, entity.getZ());
                return;
            }
        }
    }

    public static boolean loaded(ServerLevel level, TransmutationData.Construct construct) {
        // restore runs only when every entry's position is loaded, so a construct that reaches
        // into unloaded chunks waits.
        for (TransmutationData.Entry entry : construct.entries()) {
            if (!level.isLoaded(entry.pos())) return false;
        }
        return true;
    }

    // Puts original blocks back where the construct was not replaced by something else.
    public static void restore(ServerLevel level, TransmutationData.Construct construct, boolean fx) {
        TransmutationData data = TransmutationData.get(level);
        // The construct leaves the saved data before any block is touched.
        data.remove(construct);
        List<TransmutationData.Entry> restored = new ArrayList<>();
        BlockState sample = null;
        // back starts from the construct's broken count and gains one for each supplied block
        // still in place. With a refund of 10, broken 2 and 3 intact supplied blocks, 5 items go
        // back.
        int back = construct.broken();
        for (TransmutationData.Entry entry : construct.entries()) {
            BlockState current = level.getBlockState(entry.pos());
            // A position is handed back if it still holds the placed block, is air, is replaceable
            // without a block entity, or holds flowing liquid. Anything else built there since is
            // left alone.
            boolean ours = current == entry.placed()
                    || current.isAir()
                    || (current.canBeReplaced() && !current.hasBlockEntity())
                    || (current.getBlock() instanceof LiquidBlock && !current.getFluidState().isSource());
            if (!ours) continue;
            if (entry.supplied() && current == entry.placed()) back++;
            if (sample == null && !entry.placed().isAir()) sample = entry.placed();
            level.setBlock(entry.pos(), entry.original(), FLAGS);
            restored.add(entry);
        }
        // Neighbours are notified only after every original is back, so each update sees the final
        // terrain.
        for (TransmutationData.Entry entry : restored) level.updateNeighborsAt(entry.pos(), entry.original().getBlock());
        ItemStack refund = construct.refund();
        if (!refund.isEmpty()) {
            int count = Math.min(back, refund.getCount());
            if (count > 0) AlchemistReturns.give(level.getServer(), construct.owner(), refund.copyWithCount(count));
        }
        if (restored.isEmpty()) return;
        AABB box = bounds(restored);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box.inflate(1.0), LivingEntity::isAlive)) {
            unstick(level, entity);
        }
        if (fx) {
            // The effect colour is the map colour of the first non-air placed block, sampled at
            // the first restored position, with a grey fallback.
            int rgb = sample == null ? 0x8A8A8A : sample.getMapColor(level, restored.get(0).pos()).col;
            Vec3 c = box.getCenter();
            AlchemistFxPacket.send(level, -1, 3,
                    new Vec3(c.x, box.minY, c.z),
                    new Vec3(box.getXsize(), box.getYsize(), box.getZsize()),
                    (float) Math.max(box.getXsize(), box.getZsize()), 24, rgb);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 1.0f, 0.7f);
        }
    }

    public static void tick(ServerLevel level) {
        TransmutationData data = TransmutationData.get(level);
        if (data.constructs().isEmpty()) return;
        long now = level.getGameTime();
        // Iterates over a copy because restore removes constructs from the live collection.
        for (TransmutationData.Construct construct : List.copyOf(data.constructs())) {
            if (construct.expire() > now) continue;
            // An expired construct whose positions are not all loaded is retried on a later tick.
            if (!loaded(level, construct)) continue;
            restore(level, construct, true);
        }
    }

    public static void restoreLoaded(ServerLevel level) {
        TransmutationData data = TransmutationData.get(level);
        // Restores every fully loaded construct whether or not it has expired, without effects.
        for (TransmutationData.Construct construct : List.copyOf(data.constructs())) {
            if (loaded(level, construct)) restore(level, construct, false);
        }
    }

    public static double hardnessFactor(float hardness) {
        AlchemistConfig cfg = AlchemistConfig.get();
        // Starts at 0.6 and adds the per-point rate for each hardness point, then clamps to the
        // configured range. For example, a rate of 0.1 and hardness 1.5 give 0.75 before clamping.
        double factor = 0.6 + cfg.hardnessDamagePerPoint * Math.max(0f, hardness);
        return Math.max(cfg.hardnessDamageMin, Math.min(cfg.hardnessDamageMax, factor));
    }

    public static int color(ServerLevel level, BlockState state) {
        // Samples the map colour at the origin, so colours that vary by position are not taken
        // into account.
        return state.getMapColor(level, BlockPos.ZERO).col;
    }

}
