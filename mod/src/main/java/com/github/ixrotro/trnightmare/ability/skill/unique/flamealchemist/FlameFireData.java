package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Persisted record of the alchemic flames in a level: each flame is keyed by position and keeps
 * the block state it replaced and the game time at which it expires.
 */
public final class FlameFireData extends SavedData {
    /**
     * Name of the file in level data storage; renaming it orphans every saved flame.
     */
    public static final String FILE_ID = "trnightmare_alchemic_flames";

    /** A registered flame: where it burns, what was there before, and when it expires. */
    public static final class Flame {
        private final BlockPos pos;
        private final BlockState original;
        private long expire;

        /**
         * Package-private, and expire changes only through extend.
         */
        Flame(BlockPos pos, BlockState original, long expire) {
            this.pos = pos;
            this.original = original;
            this.expire = expire;
        }

        public BlockPos pos() {
            return this.pos;
        }

        public BlockState original() {
            return this.original;
        }

        public long expire() {
            return this.expire;
        }
    }

    /**
     * Keyed by BlockPos.asLong, so there is at most one flame per position, whatever BlockPos
     * instance is used.
     */
    private final Map<Long, Flame> flames = new HashMap<>();

    /** Per-level handle, loaded from or created in the level's data storage. */
    public static FlameFireData get(ServerLevel level) {
        // Each level has its own record, loaded on the first call and reused afterwards.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                FlameFireData::new, FlameFireData::load), FILE_ID);
    }

    public static FlameFireData load(CompoundTag tag, HolderLookup.Provider provider) {
        FlameFireData data = new FlameFireData();
        HolderGetter<Block> blocks = provider.lookupOrThrow(Registries.BLOCK);
        ListTag list = tag.getList("flames", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag f = list.getCompound(i);
            // The keys p, o and e must match those written in save.
            BlockPos pos = BlockPos.of(f.getLong("p"));
            data.flames.put(pos.asLong(), new Flame(pos,
                    NbtUtils.readBlockState(blocks, f.getCompound("o")), f.getLong("e")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Flame flame : this.flames.values()) {
            CompoundTag f = new CompoundTag();
            f.putLong("p", flame.pos.asLong());
            f.put("o", NbtUtils.writeBlockState(flame.original));
            f.putLong("e", flame.expire);
            list.add(f);
        }
        tag.put("flames", list);
        return tag;
    }

    @Nullable
    public Flame at(BlockPos pos) {
        return this.flames.get(pos.asLong());
    }

    public boolean tracked(BlockPos pos) {
        return this.flames.containsKey(pos.asLong());
    }

    public void add(BlockPos pos, BlockState original, long expire) {
        // Stores an immutable copy of the position. A flame already at this position is replaced,
        // and its recorded original state is lost.
        this.flames.put(pos.asLong(), new Flame(pos.immutable(), original, expire));
        setDirty();
    }

    /** Lengthens a flame's life; a shorter expiry is ignored. */
    public void extend(Flame flame, long expire) {
        // For example, with expire 100, extend(80) keeps 100 and extend(120) sets 120. The data is
        // marked dirty only on a change.
        if (expire > flame.expire) {
            flame.expire = expire;
            setDirty();
        }
    }

    /** Forgets a flame, if it is still the one registered at its position. */
    public void remove(Flame flame) {
        // The two-argument remove only drops the entry if it still maps to this instance, so a
        // stale Flame cannot remove a newer flame added at the same position. Dirty is set even
        // when nothing was removed.
        this.flames.remove(flame.pos.asLong(), flame);
        setDirty();
    }

    public boolean isEmpty() {
        return this.flames.isEmpty();
    }

    /** Snapshot for iteration while removing. */
    public List<Flame> all() {
        // The copy lets callers call remove while iterating without a
        // ConcurrentModificationException.
        return new ArrayList<>(this.flames.values());
    }
}
