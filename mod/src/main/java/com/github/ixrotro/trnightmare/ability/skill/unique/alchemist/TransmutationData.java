/*
 * Keeps, for each level, a saved record of alchemist-built constructs. Each construct has an
 * owner, an int kind, an expiry, a hit count, a fortified flag, a refund stack and a list of
 * placed blocks that remember their original states. The constructs list and the byPos index
 * (packed block position to owning construct) are filled together through index() and emptied
 * together in remove(). There is also a per-position break counter and a break log bucketed by
 * chunk. Mutators call setDirty so the level writes the data. save and load turn constructs into a
 * compound list and the log into a block-state palette plus three parallel arrays. The break
 * counters are not written by save.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent per-level record of alchemist-built blocks with lifetime and
 * durability. Entries remember their original block state. Indexed by
 * block position.
 */
public final class TransmutationData extends SavedData {
    public static final String FILE_ID = "trnightmare_transmutations";

    /** One construct block: {@code supplied} marks blocks built with
     *  materials from inventory (only those count toward the refund when broken). */
    public record Entry(BlockPos pos, BlockState original, BlockState placed, boolean supplied) {
        /**
         * Blocks made through this constructor count as not supplied, so they never add to broken
         * or the refund.
         */
        public Entry(BlockPos pos, BlockState original, BlockState placed) {
            this(pos, original, placed, false);
        }
    }

    /** A timestamped break record. */
    public record LogEntry(BlockPos pos, BlockState original, long time) {
    }

    /** One construct with its lifetime, durability and entries. */
    public static final class Construct {

        private final int id;

        private final UUID owner;

        private final int kind;

        /**
         * Only prolong and extend change this after creation, and both only move it later.
         */
        private long expire;

        /**
         * Floored at 1 both by add() and on load.
         */
        private int hits;

        private boolean fortified;
        /**
         * Stores the caller's list as given. byPos is built from it once in index(), so entries
         * added to the list later are not found by at() or claimed().
         */
        private final List<Entry> entries;
        /** Materials to refund for the construct's broken supplied blocks. */
        private ItemStack refund = ItemStack.EMPTY;
        /**
         * Raised only by markBroken, and only for supplied entries. save writes it only when it is
         * positive.
         */
        private int broken;

        Construct(int id, UUID owner, int kind, long expire, int hits, boolean fortified, List<Entry> entries) {
            this.id = id;
            this.owner = owner;
            this.kind = kind;
            this.expire = expire;
            this.hits = hits;
            this.fortified = fortified;
            this.entries = entries;
        }

        public ItemStack refund() { return refund; }
        /** Supplied blocks broken so far. */
        public int broken() { return broken; }

        @Nullable
        public Entry entry(BlockPos pos) {
            // Linear scan over the entries; returns null if the position is not part of this
            // construct.
            for (Entry e : entries) if (e.pos().equals(pos)) return e;
            return null;
        }

        public int id() { return id; }

        public UUID owner() { return owner; }

        public int kind() { return kind; }

        public long expire() { return expire; }

        public int hits() { return hits; }

        public boolean fortified() { return fortified; }

        public List<Entry> entries() { return entries; }
    }

    private final List<Construct> constructs = new ArrayList<>();

    /**
     * One construct per packed position. Indexing a second construct at the same position replaces
     * the first mapping.
     */
    private final Map<Long, Construct> byPos = new HashMap<>();

    /** Break counts per block position. */
    private final Map<Long, Integer> damage = new HashMap<>();

    /** Break history keyed by {@link ChunkPos#asLong}. */
    private final Map<Long, List<LogEntry>> log = new HashMap<>();

    /**
     * Ids start at 1 and are never reused, because add() only increments this value.
     */
    private int nextId = 1;

    public static TransmutationData get(ServerLevel level) {
        // Returns the same instance for the level on later calls. On first access it reads the
        // FILE_ID data through load, or creates an empty instance if none exists.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<TransmutationData>(TransmutationData::new, TransmutationData::load),
            FILE_ID);
    }

    /** Constructs saved without an owner are skipped. */
    public static TransmutationData load(CompoundTag tag, HolderLookup.Provider provider) {
        TransmutationData data = new TransmutationData();
        HolderGetter<Block> blocks = provider.lookupOrThrow(Registries.BLOCK);
        // A missing "next" reads as 0 and is raised to 1.
        data.nextId = Math.max(1, tag.getInt("next"));
        // 10 is the NBT compound tag type, so elements of any other type are skipped.
        ListTag list = tag.getList("constructs", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            // A construct without an owner is dropped entirely, along with its entries and refund.
            if (!c.hasUUID("owner")) continue;
            List<Entry> entries = new ArrayList<>();
            ListTag raw = c.getList("entries", 10);
            for (int j = 0; j < raw.size(); j++) {
                CompoundTag e = raw.getCompound(j);
                // A missing "s" reads as false, which matches save writing the flag only when it
                // is true.
                entries.add(new Entry(
                    BlockPos.of(e.getLong("p")),
                    NbtUtils.readBlockState(blocks, e.getCompound("o")),
                    NbtUtils.readBlockState(blocks, e.getCompound("n")),
                    e.getBoolean("s")));
            }
            Construct construct = new Construct(
                c.getInt("id"), c.getUUID("owner"), c.getInt("kind"),
                c.getLong("expire"), Math.max(1, c.getInt("hits")),
                c.getBoolean("fortified"), entries);
            // Without a "refund" compound the refund stays ItemStack.EMPTY.
            if (c.contains("refund", 10))
                construct.refund = ItemStack.parseOptional(provider, c.getCompound("refund"));
            construct.broken = c.getInt("broken");
            // Rebuilds byPos from the entries, since the index itself is not saved.
            data.index(construct);
        }
        // Logs, palette-encoded.
        ListTag pal = tag.getList("logPal", 10);
        long[] lp = tag.getLongArray("logP");
        int[] ls = tag.getIntArray("logS");
        long[] lt = tag.getLongArray("logT");
        // Only as many log records as the shortest of the three arrays are read; any extra values
        // in longer arrays are ignored.
        int count = Math.min(lp.length, Math.min(ls.length, lt.length));
        List<BlockState> palette = new ArrayList<>(pal.size());
        for (int i = 0; i < pal.size(); i++)
            palette.add(NbtUtils.readBlockState(blocks, pal.getCompound(i)));
        for (int i = 0; i < count; i++) {
            int s = ls[i];
            // Skips records whose palette index is out of range or whose original state is air.
            if (s < 0 || s >= palette.size() || palette.get(s).isAir()) continue;
            BlockPos p = BlockPos.of(lp[i]);
            // Regroups records by the chunk of their position, so the order they were saved in
            // does not matter.
            data.log.computeIfAbsent(ChunkPos.asLong(p), k -> new ArrayList<>())
                    .add(new LogEntry(p, palette.get(s), lt[i]));
        }
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("next", nextId);
        ListTag list = new ListTag();
        for (Construct construct : constructs) {
            CompoundTag c = new CompoundTag();
            c.putInt("id", construct.id);
            c.putUUID("owner", construct.owner);
            c.putInt("kind", construct.kind);
            c.putLong("expire", construct.expire);
            c.putInt("hits", construct.hits);
            c.putBoolean("fortified", construct.fortified);
            ListTag entries = new ListTag();
            for (Entry entry : construct.entries) {
                CompoundTag e = new CompoundTag();
                e.putLong("p", entry.pos().asLong());
                e.put("o", NbtUtils.writeBlockState(entry.original()));
                e.put("n", NbtUtils.writeBlockState(entry.placed()));
                // Writes "s" only for supplied entries, to save space; load treats absence as
                // false.
                if (entry.supplied()) e.putBoolean("s", true);
                entries.add(e);
            }
            c.put("entries", entries);
            if (!construct.refund.isEmpty())
                c.put("refund", construct.refund.save(provider));
            if (construct.broken > 0) c.putInt("broken", construct.broken);
            list.add(c);
        }
        tag.put("constructs", list);
        // Logs, palette-encoded.
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag pal = new ListTag();
        List<Long> lp = new ArrayList<>(), lt = new ArrayList<>();
        List<Integer> ls = new ArrayList<>();
        // HashMap iteration order is arbitrary, but load regroups by chunk, so the order is
        // harmless.
        for (List<LogEntry> chunk : log.values()) {
            for (LogEntry e : chunk) {
                Integer idx = index.get(e.original());
                if (idx == null) {
                    idx = pal.size();
                    index.put(e.original(), idx);
                    pal.add(NbtUtils.writeBlockState(e.original()));
                }
                lp.add(e.pos().asLong());
                ls.add(idx);
                lt.add(e.time());
            }
        }
        tag.put("logPal", pal);
        tag.putLongArray("logP", lp);
        tag.putIntArray("logS", ls);
        tag.putLongArray("logT", lt);
        return tag;
    }

    private void index(Construct construct) {
        constructs.add(construct);
        // byPos gets one mapping per entry; a position shared with an earlier construct now points
        // to this one.
        for (Entry entry : construct.entries) byPos.put(entry.pos().asLong(), construct);
    }

    public Construct add(UUID owner, int kind, long expire, int hits, List<Entry> entries) {
        return add(owner, kind, expire, hits, entries, ItemStack.EMPTY);
    }

    public Construct add(UUID owner, int kind, long expire, int hits,
                         List<Entry> entries, ItemStack refund) {
        // The post-increment gives this construct the current id and moves nextId on. New
        // constructs always start unfortified, with at least 1 hit.
        Construct construct = new Construct(nextId++, owner, kind, expire,
            Math.max(1, hits), false, entries);
        // Stores a copy, so later changes to the caller's stack do not alter the refund.
        construct.refund = refund.copy();
        index(construct);
        setDirty();
        return construct;
    }

    /** Still tracked. */
    public boolean alive(Construct construct) {
        // Linear search by identity, since Construct does not override equals. It turns false once
        // remove() has run.
        return constructs.contains(construct);
    }

    public void prolong(Construct construct, long expire) {
        // Ignores any expiry that is not later than the current one, so a construct's lifetime is
        // never shortened here.
        if (expire > construct.expire) {
            construct.expire = expire;
            setDirty();
        }
    }

    /** Counts a broken supplied block of the construct. */
    public void markBroken(Construct construct, BlockPos pos) {
        Entry e = construct.entry(pos);
        // Positions outside the construct, and unsupplied entries, are ignored without marking the
        // data dirty.
        if (e != null && e.supplied()) { construct.broken++; setDirty(); }
    }

    @Nullable
    public Construct at(BlockPos pos) {
        return byPos.get(pos.asLong());
    }

    public boolean claimed(BlockPos pos) {
        return byPos.containsKey(pos.asLong());
    }

    /** Forgets a construct's records; the caller restores or drops blocks. */
    public void remove(Construct construct) {
        constructs.remove(construct);
        for (Entry entry : construct.entries) {
            // The two-argument remove deletes the mapping only while it still points to this
            // construct, so a position since claimed by a newer construct keeps that mapping.
            byPos.remove(entry.pos().asLong(), construct);
            damage.remove(entry.pos().asLong());
        }
        setDirty();
    }

    public List<Construct> constructs() {
        // Returns the live list; adding or removing through it bypasses byPos and setDirty.
        return constructs;
    }

    /**
     * Fortifies a construct: the expiry is pushed to {@code until} and the
     * hits to {@code floorHits} (at least), and it is marked fortified.
     */
    public void extend(Construct construct, long until, int floorHits) {
        // Both values only rise; for example, hits 5 with floorHits 3 stays 5.
        construct.expire = Math.max(construct.expire, until);
        construct.hits = Math.max(construct.hits, floorHits);
        construct.fortified = true;
        setDirty();
    }

    /** Counts a break at {@code pos} and returns the total so far. */
    public int hit(BlockPos pos) {
        // merge returns the new total: the first break at a position gives 1, the next 2. It does
        // not call setDirty, and the counts are lost on reload.
        return damage.merge(pos.asLong(), 1, Integer::sum);
    }

    /** Records a broken block's original state. */
    public void log(BlockPos pos, BlockState original, long time) {
        log.computeIfAbsent(ChunkPos.asLong(pos), k -> new ArrayList<>())
                .add(new LogEntry(pos.immutable(), original, time));
        setDirty();
    }

    /** Logged breaks in {@code chunk} that are not older than {@code notBefore}. */
    public List<LogEntry> logged(ChunkPos chunk, long notBefore) {
        List<LogEntry> entries = log.get(chunk.toLong());
        if (entries == null) return List.of();
        // Prunes the bucket in place without calling setDirty. For example, with notBefore 100,
        // records at times 90 and 120 leave only 120.
        entries.removeIf(e -> e.time() < notBefore);
        if (entries.isEmpty()) {
            log.remove(chunk.toLong());
            return List.of();
        }
        // Returns the stored list itself, so a caller's changes to it change the log directly.
        return entries;
    }

    /** Forgets a logged break. */
    public void unlog(LogEntry entry) {
        List<LogEntry> entries = log.get(ChunkPos.asLong(entry.pos()));
        // Record equality matches on position, state and time together, so only an identical entry
        // is removed.
        if (entries != null && entries.remove(entry)) setDirty();
    }

    /** Drops history older than {@code notBefore}. */
    public void pruneLog(long notBefore) {
        Iterator<Map.Entry<Long, List<LogEntry>>> it = log.entrySet().iterator();
        boolean changed = false;
        while (it.hasNext()) {
            List<LogEntry> entries = it.next().getValue();
            changed |= entries.removeIf(e -> e.time() < notBefore);
            // Buckets left empty are dropped so the map does not keep empty chunk entries.
            if (entries.isEmpty()) it.remove();
        }
        if (changed) setDirty();
    }
}
