/*
 * Records and keeps, per nation, snapshots of the blocks in a cuboid region of that nation's
 * claimed land, so the world can later be compared against them. snapshot scans the region in the
 * player's level, palette-compresses the block states into a Snapshot and appends it to the
 * nation's list inside Data. Data is a SavedData kept in the overworld's data storage under
 * FILE_ID, and each mutator calls setDirty after changing it. list re-checks every recorded
 * position with needsRepair to count damage; removeHere and clear first pass manager, which
 * requires a role that can manage; of and near hand out copies to other code.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.Blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshots of regions of a nation's own land, saved per nation. Each snapshot records the
 * non-air blocks in the region so that missing blocks can later be found and rebuilt.
 */
public final class NationMasonry {
    private NationMasonry() {}

    /**
     * Name of the saved file that data opens; with a different value, computeIfAbsent would find
     * no existing file and start empty, leaving earlier snapshots unread.
     */
    public static final String FILE_ID = "trnightmare_nation_masonry";

    /**
     * Snapshot limits (snapshotMaxVolume, snapshotMaxPerNation) come from the nation section read
     * through NationWards.
     */
    private static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    /** One region: block positions palette-compressed to int ids, saved per nation. */
    public static final class Snapshot {
        private final UUID id;
        private final ResourceKey<Level> dimension;
        /**
         * Bounds of the requested region, normalized so min is the lower corner on every axis;
         * they are not shrunk to the blocks actually recorded.
         */
        private final BlockPos min, max;
        private final String author;
        /**
         * Palette, positions and states form the compression: entry i pairs the packed position
         * positions[i] with palette.get(states[i]), so the two arrays must have equal length and
         * every id must be a valid palette index.
         */
        private final List<BlockState> palette;
        private final long[] positions;
        private final int[] states;

        /**
         * Callers must uphold the parallel-array rule; snapshot builds the arrays that way and
         * load rejects tags that break it, so pos and state never index past the arrays for those
         * inputs.
         */
        Snapshot(UUID id, ResourceKey<Level> dimension, BlockPos min, BlockPos max, String author,
                 List<BlockState> palette, long[] positions, int[] states) {
            this.id = id;
            this.dimension = dimension;
            this.min = min;
            this.max = max;
            this.author = author;
            this.palette = palette;
            this.positions = positions;
            this.states = states;
        }

        public UUID id() { return this.id; }
        public ResourceKey<Level> dimension() { return this.dimension; }
        public BlockPos min() { return this.min; }
        public BlockPos max() { return this.max; }
        /**
         * Counts recorded blocks, not the region's volume: a 10x10x10 region holding 40 qualifying
         * blocks gives 40.
         */
        public int size() { return this.positions.length; }
        public BlockPos pos(int index) { return BlockPos.of(this.positions[index]); }
        public BlockState state(int index) { return this.palette.get(this.states[index]); }

        /**
         * Inclusive on all three axes and in the same dimension only, so a position on the max
         * face counts as inside.
         */
        public boolean contains(ResourceKey<Level> dim, BlockPos pos) {
            return this.dimension.equals(dim)
                    && pos.getX() >= this.min.getX() && pos.getX() <= this.max.getX()
                    && pos.getY() >= this.min.getY() && pos.getY() <= this.max.getY()
                    && pos.getZ() >= this.min.getZ() && pos.getZ() <= this.max.getZ();
        }

        /**
         * Ignores Y and tests whether the square of half-width radius around center overlaps the
         * region's XZ footprint; with max x 10 and center x 15, radius 5 gives 10 <= 10 (near)
         * while radius 4 gives 11 > 10 (not near).
         */
        public boolean near(ResourceKey<Level> dim, BlockPos center, int radius) {
            return this.dimension.equals(dim)
                    && center.getX() + radius >= this.min.getX()
                    && center.getX() - radius <= this.max.getX()
                    && center.getZ() + radius >= this.min.getZ()
                    && center.getZ() - radius <= this.max.getZ();
        }

        /**
         * Writes the palette as block-state compounds and the parallel arrays unchanged, in the
         * order load reads them back.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", this.id);
            tag.putString("Dim", this.dimension.location().toString());
            tag.putLong("Min", this.min.asLong());
            tag.putLong("Max", this.max.asLong());
            tag.putString("Author", this.author);
            ListTag paletteTag = new ListTag();
            for (BlockState state : this.palette) {
                paletteTag.add(NbtUtils.writeBlockState(state));
            }
            tag.put("Palette", paletteTag);
            tag.putLongArray("Positions", this.positions);
            tag.putIntArray("States", this.states);
            return tag;
        }

        /**
         * Returns null when the dimension is unparsable, Id is missing, the arrays differ in
         * length or any id falls outside the palette; Data.load drops such entries and keeps the
         * rest.
         */
        @Nullable
        static Snapshot load(CompoundTag tag, HolderLookup.Provider provider) {
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("Dim"));
            if (dim == null || !tag.hasUUID("Id")) return null;
            List<BlockState> palette = new ArrayList<>();
            ListTag paletteTag = tag.getList("Palette", Tag.TAG_COMPOUND);
            for (int i = 0; i < paletteTag.size(); i++) {
                palette.add(NbtUtils.readBlockState(provider.lookupOrThrow(Registries.BLOCK), paletteTag.getCompound(i)));
            }
            long[] positions = tag.getLongArray("Positions");
            int[] states = tag.getIntArray("States");
            // Without these checks, a damaged tag could later make state(i) throw when list or a
            // caller iterates the snapshot.
            if (positions.length != states.length) return null;
            for (int state : states) {
                if (state < 0 || state >= palette.size()) return null;
            }
            return new Snapshot(tag.getUUID("Id"), ResourceKey.create(Registries.DIMENSION, dim),
                    BlockPos.of(tag.getLong("Min")), BlockPos.of(tag.getLong("Max")),
                    tag.getString("Author"), palette, positions, states);
        }
    }

    /**
     * Maps a nation id to its snapshots in insertion order; list numbering follows that order, and
     * code here mutates these lists directly before calling setDirty.
     */
    public static final class Data extends SavedData {
        private final Map<UUID, List<Snapshot>> snapshots = new HashMap<>();

        /**
         * Entries lacking a nation UUID are skipped; a nation whose every snapshot fails to load
         * still gets an empty list.
         */
        public static Data load(CompoundTag tag, HolderLookup.Provider provider) {
            Data data = new Data();
            ListTag nations = tag.getList("nations", Tag.TAG_COMPOUND);
            for (int i = 0; i < nations.size(); i++) {
                CompoundTag entry = nations.getCompound(i);
                if (!entry.hasUUID("nation")) continue;
                List<Snapshot> list = new ArrayList<>();
                ListTag shots = entry.getList("snapshots", Tag.TAG_COMPOUND);
                for (int j = 0; j < shots.size(); j++) {
                    Snapshot snapshot = Snapshot.load(shots.getCompound(j), provider);
                    if (snapshot != null) list.add(snapshot);
                }
                data.snapshots.put(entry.getUUID("nation"), list);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag nations = new ListTag();
            for (Map.Entry<UUID, List<Snapshot>> entry : this.snapshots.entrySet()) {
                if (entry.getValue().isEmpty()) continue;
                CompoundTag nation = new CompoundTag();
                nation.putUUID("nation", entry.getKey());
                ListTag shots = new ListTag();
                for (Snapshot snapshot : entry.getValue()) {
                    shots.add(snapshot.save());
                }
                nation.put("snapshots", shots);
                nations.add(nation);
            }
            tag.put("nations", nations);
            return tag;
        }
    }

    /**
     * Always stored in the overworld's storage whatever dimension a snapshot belongs to; Data::new
     * supplies an empty instance when no file exists yet.
     */
    public static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load), FILE_ID);
    }

    /**
     * Returns an unmodifiable copy (empty when the nation has no entry), so callers cannot alter
     * Data through it and later changes to Data do not show in it.
     */
    public static List<Snapshot> of(MinecraftServer server, Nation nation) {
        List<Snapshot> list = data(server).snapshots.get(nation.id());
        return list == null ? List.of() : List.copyOf(list);
    }

    /**
     * Filters the nation's snapshots by the level's dimension and by XZ overlap only, using
     * Snapshot.near.
     */
    public static List<Snapshot> near(ServerLevel level, Nation nation, BlockPos center, int radius) {
        List<Snapshot> found = new ArrayList<>();
        for (Snapshot snapshot : of(level.getServer(), nation)) {
            if (snapshot.near(level.dimension(), center, radius)) found.add(snapshot);
        }
        return found;
    }

    /** A loaded position in own land needs repair when it holds air, a replaceable or a siege-placeable block instead of the wanted one. */
    public static boolean needsRepair(ServerLevel level, Nation nation, BlockPos pos, BlockState want) {
        if (!level.isLoaded(pos) || !nation.owns(level.dimension(), ChunkPos.asLong(pos))) return false;
        BlockState current = level.getBlockState(pos);
        if (current.is(want.getBlock())) return false;
        return current.isAir() || current.canBeReplaced()
                || current.is(NationSiege.SIEGE_PLACEABLE);
    }

    /** True when a living, non-spectator entity other than a dropped item or experience orb is in the cell. */
    public static boolean occupied(ServerLevel level, BlockPos pos) {
        // AABB(pos) is the unit cube of the cell, and the null first argument excludes no entity
        // from the search.
        return !level.getEntities((Entity) null, new AABB(pos),
                entity -> entity.isAlive() && !entity.isSpectator()
                        && !(entity instanceof ItemEntity) && !(entity instanceof ExperienceOrb)).isEmpty();
    }

    /**
     * Returns false after messaging the player when there is no nation, the region is too big, the
     * nation is at its limit or nothing qualifies. Volume and count are checked before the scan so
     * an oversized region is never iterated.
     */
    public static boolean snapshot(ServerPlayer player, BlockPos from, BlockPos to) {
        Nation nation = NationService.nationOf(player);
        if (nation == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.no_nation").withStyle(ChatFormatting.RED));
            return false;
        }
        NightmareExtraSkillConfig.Nation cfg = config();
        BlockPos min = new BlockPos(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()), Math.min(from.getZ(), to.getZ()));
        BlockPos max = new BlockPos(Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()), Math.max(from.getZ(), to.getZ()));
        // Computed as long so large spans cannot overflow int; from (0,0,0) to (9,4,9) gives
        // 10*5*10 = 500.
        long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        // Clamped to at least 1, so a zero or negative config value still permits a single-block
        // region.
        int cap = Math.max(1, cfg.snapshotMaxVolume);
        if (volume > cap) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_too_big", volume, cap).withStyle(ChatFormatting.RED));
            return false;
        }
        Data data = data(player.getServer());
        // computeIfAbsent may leave a new empty list even when the method later returns false;
        // Data.save skips it.
        List<Snapshot> list = data.snapshots.computeIfAbsent(nation.id(), id -> new ArrayList<>());
        int limit = Math.max(1, cfg.snapshotMaxPerNation);
        if (list.size() >= limit) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_full", limit).withStyle(ChatFormatting.RED));
            return false;
        }
        ServerLevel level = player.serverLevel();
        // Insertion order makes each state's id equal its order of first appearance: the first
        // distinct state gets 0, the next 1, and repeats reuse their id. The palette built from
        // keySet below keeps that order, so ids index it correctly; an unordered map would
        // misalign them.
        Map<BlockState, Integer> index = new LinkedHashMap<>();
        List<Long> positions = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            // Loaded own land only; skip air, liquids, blocks without a blueprint material
            // and indestructible blocks.
            if (!level.isLoaded(pos) || !nation.owns(level.dimension(), ChunkPos.asLong(pos))) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getBlock() instanceof LiquidBlock) continue;
            if (Blueprint.materialFor(state) == null) continue;
            if (state.getDestroySpeed(level, pos) < 0.0F) continue;
            positions.add(pos.asLong());
            states.add(index.computeIfAbsent(state, key -> index.size()));
        }
        if (positions.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_empty").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Unboxes the parallel lists into the primitive arrays that Snapshot stores and saves.
        long[] packed = new long[positions.size()];
        int[] ids = new int[states.size()];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = positions.get(i);
            ids[i] = states.get(i);
        }
        // The stored bounds cover the whole request even where parts lay outside own land or
        // unloaded chunks and were skipped.
        list.add(new Snapshot(UUID.randomUUID(), level.dimension(), min, max,
                player.getGameProfile().getName(), new ArrayList<>(index.keySet()), packed, ids));
        data.setDirty();
        level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 0.9F);
        player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_taken",
                packed.length, list.size(), limit).withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Each entry scans every recorded position through needsRepair, so listing costs grows with
     * snapshot size. A snapshot whose dimension has no level shows zero damage, and entries are
     * numbered from 1 in stored order.
     */
    public static boolean list(ServerPlayer player) {
        Nation nation = NationService.nationOf(player);
        if (nation == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.no_nation").withStyle(ChatFormatting.RED));
            return false;
        }
        List<Snapshot> list = of(player.getServer(), nation);
        if (list.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_list_none").withStyle(ChatFormatting.GRAY));
            return true;
        }
        player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_list_header",
                nation.name(), list.size(), Math.max(1, config().snapshotMaxPerNation)).withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < list.size(); i++) {
            Snapshot snapshot = list.get(i);
            ServerLevel level = player.getServer().getLevel(snapshot.dimension());
            int damaged = 0;
            if (level != null) {
                for (int j = 0; j < snapshot.size(); j++) {
                    if (needsRepair(level, nation, snapshot.pos(j), snapshot.state(j))) damaged++;
                }
            }
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_list_entry",
                    i + 1, snapshot.min().toShortString(), snapshot.max().toShortString(),
                    snapshot.size(), damaged, snapshot.author)
                    .withStyle(damaged > 0 ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        }
        return true;
    }

    /**
     * Deletes every snapshot whose box contains the player's block position in the current
     * dimension; the removed count is the list size before minus after.
     */
    public static boolean removeHere(ServerPlayer player) {
        Nation nation = manager(player);
        if (nation == null) return false;
        Data data = data(player.getServer());
        List<Snapshot> list = data.snapshots.get(nation.id());
        int before = list == null ? 0 : list.size();
        if (list != null) {
            list.removeIf(snapshot -> snapshot.contains(player.level().dimension(), player.blockPosition()));
        }
        int removed = before - (list == null ? 0 : list.size());
        if (removed <= 0) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_none_here").withStyle(ChatFormatting.GRAY));
            return false;
        }
        data.setDirty();
        player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_removed", removed).withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /**
     * Drops the nation's whole entry and marks data dirty even when none existed, then reports 0
     * in that case.
     */
    public static boolean clear(ServerPlayer player) {
        Nation nation = manager(player);
        if (nation == null) return false;
        Data data = data(player.getServer());
        List<Snapshot> list = data.snapshots.remove(nation.id());
        data.setDirty();
        player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.snapshot_cleared",
                list == null ? 0 : list.size()).withStyle(ChatFormatting.YELLOW));
        return true;
    }

    @Nullable
    private static Nation manager(ServerPlayer player) {
        Nation nation = NationService.nationOf(player);
        if (nation == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.no_nation").withStyle(ChatFormatting.RED));
            return null;
        }
        if (!nation.roleOf(player.getUUID()).canManage()) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.no_permission").withStyle(ChatFormatting.RED));
            return null;
        }
        return nation;
    }
}
