/*
 * Keeps one bond per unordered pair of players in a map keyed by a canonical string, plus a set of
 * players with closed dating requests and a blocker-to-blocked map, all stored in the overworld's
 * data storage. get fetches or creates the shared instance. pair creates a bond on demand,
 * refreshes both names and marks the data dirty. The Pair mutators never mark it dirty themselves,
 * so changes reach the next save when made on a bond returned by pair rather than find. save
 * writes three compound lists and load rebuilds the maps from them, skipping entries that lack
 * their UUIDs.
 */
package com.github.ixrotro.trnightmare.feature.life;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Server-wide player-to-player social bonds: affection, respect and romance per pair of players.
 *
 * <p>Bonds store the two names alongside UUIDs, so a bond can be shown while one of the
 * players is offline. {@link #pair} refreshes the stored names.
 *
 * <p>Also holds two per-player privacy settings: dating requests can be closed, and specific
 * players can be blocked outright.
 */
public final class PlayerBonds extends SavedData {
    /**
     * Passed to computeIfAbsent as the saved-data name, so it names the file this data is stored
     * under.
     */
    public static final String FILE_ID = "trnightmare_player_bonds";

    /** One bond. */
    public static final class Pair {
        /**
         * Which player is first depends on the argument order of the call that created the bond,
         * not on the key order, so every lookup method accepts either id.
         */
        private final UUID first;
        private final UUID second;
        private String firstName;
        private String secondName;
        private float affection;
        private float respect;
        private RomanceStage romance = RomanceStage.NONE;
        private long since; // time the current romance stage began, 0 when none

        /** Per (acting player, action) time of the last use. NOT persisted. */
        private final Map<String, Long> recent = new HashMap<>();

        private Pair(UUID first, String firstName, UUID second, String secondName) {
            this.first = first;
            this.second = second;
            this.firstName = firstName;
            this.secondName = secondName;
        }

        public boolean has(UUID id) {
            return first.equals(id) || second.equals(id);
        }

        /**
         * Any id that isn't first yields first, including an id outside the bond, so the id should
         * be one of the two players.
         */
        public UUID other(UUID id) {
            return first.equals(id) ? second : first;
        }

        /** The stored name of {@code id}. */
        public String name(UUID id) {
            // Like other, any id that isn't first gets secondName.
            return first.equals(id) ? firstName : secondName;
        }

        void setName(UUID id, String name) {
            // Null or blank names are ignored so a missing name never overwrites a stored one; an
            // id belonging to neither player changes nothing.
            if (name == null || name.isBlank()) {
                return;
            }
            if (first.equals(id)) {
                firstName = name;
            } else if (second.equals(id)) {
                secondName = name;
            }
        }

        public float affection() {
            return affection;
        }

        public float respect() {
            return respect;
        }

        public RomanceStage romance() {
            return romance;
        }

        public long since() {
            return since;
        }

        public RelationStage stage() {
            return RelationStage.of(affection, respect);
        }

        void add(float affection, float respect) {
            // Deltas are added and then clamped to [-100, 100]; affection 95 plus 10 ends at 100,
            // and -100 plus -5 stays at -100.
            this.affection = Math.max(-100.0f, Math.min(100.0f, this.affection + affection));
            this.respect = Math.max(-100.0f, Math.min(100.0f, this.respect + respect));
        }

        void setRomance(RomanceStage stage, long now) {
            this.romance = stage;
            // Only a real stage records its start time; returning to NONE resets since to 0.
            this.since = stage == RomanceStage.NONE ? 0 : now;
        }

        boolean repeated(UUID actor, TalkAction action, long now, long window) {
            // Entries are keyed by actor and action, so each player's use of each action is
            // tracked on its own within this bond. With a last use at 100 and a window of 40, now
            // = 139 counts as repeated and now = 140 does not; a last use later than now never
            // counts.
            Long last = recent.get(actor + ":" + action.key());
            return last != null && now >= last && now - last < window;
        }

        void remember(UUID actor, TalkAction action, long now, long window) {
            // Before storing, entries outside this call's window or stamped after now are pruned,
            // so the map holds only recent uses.
            recent.values().removeIf(time -> now < time || now - time >= window);
            recent.put(actor + ":" + action.key(), now);
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("First", first);
            tag.putUUID("Second", second);
            tag.putString("FirstName", firstName);
            tag.putString("SecondName", secondName);
            tag.putFloat("Affection", affection);
            tag.putFloat("Respect", respect);
            // Stored by ordinal and read back through byId, so reordering the RomanceStage
            // constants changes what saved data means.
            tag.putInt("Romance", romance.ordinal());
            tag.putLong("Since", since);
            return tag;
        }

        private static Pair load(CompoundTag tag) {
            Pair pair = new Pair(tag.getUUID("First"), tag.getString("FirstName"),
                    tag.getUUID("Second"), tag.getString("SecondName"));
            pair.affection = tag.getFloat("Affection");
            pair.respect = tag.getFloat("Respect");
            pair.romance = RomanceStage.byId(tag.getInt("Romance"));
            pair.since = tag.getLong("Since");
            return pair;
        }
    }

    /**
     * Keys come from key, so (a, b) and (b, a) share one entry.
     */
    private final Map<String, Pair> pairs = new HashMap<>();
    /** Players who closed their dating requests. */
    private final Set<UUID> closed = new HashSet<>();
    /** blocker -> blocked. */
    private final Map<UUID, Set<UUID>> blocked = new HashMap<>();

    public static PlayerBonds get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(PlayerBonds::new, PlayerBonds::load), FILE_ID);
    }

    private static String key(UUID one, UUID two) {
        // Ordering the UUIDs with compareTo makes the key independent of argument order; equal ids
        // give "a|a".
        return one.compareTo(two) <= 0 ? one + "|" + two : two + "|" + one;
    }

    @Nullable
    public Pair find(UUID one, UUID two) {
        // Returns null when no bond exists; it never creates one or marks the data dirty.
        return pairs.get(key(one, two));
    }

    public Pair pair(UUID one, String oneName, UUID two, String twoName) {
        // The names given are used only when the bond is created; the setName calls refresh them
        // on later calls. setDirty runs even when nothing changed.
        Pair pair = pairs.computeIfAbsent(key(one, two), k -> new Pair(one, oneName, two, twoName));
        pair.setName(one, oneName);
        pair.setName(two, twoName);
        setDirty();
        return pair;
    }

    /** The partners of {@code who} at {@link RomanceStage#DATING} or beyond, with their stage. */
    public Map<UUID, RomanceStage> romances(UUID who) {
        // Scans every bond; the LinkedHashMap keeps the HashMap's iteration order, not any
        // ranking.
        Map<UUID, RomanceStage> out = new LinkedHashMap<>();
        for (Pair pair : pairs.values()) {
            if (pair.has(who) && pair.romance().atLeast(RomanceStage.DATING)) {
                out.put(pair.other(who), pair.romance());
            }
        }
        return out;
    }

    /** The last-known name of {@code other} as seen by {@code who} ("" = unknown). */
    public String nameOf(UUID who, UUID other) {
        Pair pair = find(who, other);
        return pair == null ? "" : pair.name(other);
    }

    // --- privacy -----------------------------------------------------------------------

    /** @return whether {@code who} accepts new dating requests. */
    public boolean open(UUID who) {
        // Players are open by default; only those added through setOpen(who, false) are closed.
        return !closed.contains(who);
    }

    public void setOpen(UUID who, boolean open) {
        if (open) {
            closed.remove(who);
        } else {
            closed.add(who);
        }
        setDirty();
    }

    public boolean blocks(UUID who, UUID other) {
        Set<UUID> set = blocked.get(who);
        // Blocking is one-way: who blocking other says nothing about other blocking who.
        return set != null && set.contains(other);
    }

    public void setBlocked(UUID who, UUID other, boolean block) {
        if (block) {
            blocked.computeIfAbsent(who, k -> new HashSet<>()).add(other);
        } else {
            Set<UUID> set = blocked.get(who);
            if (set != null) {
                set.remove(other);
                // Empty sets are dropped so the map holds only blockers with at least one blocked
                // player.
                if (set.isEmpty()) {
                    blocked.remove(who);
                }
            }
        }
        setDirty();
    }

    // --- persistence -------------------------------------------------------------------

    public static PlayerBonds load(CompoundTag tag, HolderLookup.Provider provider) {
        PlayerBonds data = new PlayerBonds();
        ListTag list = tag.getList("Pairs", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // The key is recomputed from the stored UUIDs rather than saved, so it always matches
            // key.
            if (entry.hasUUID("First") && entry.hasUUID("Second")) {
                Pair pair = Pair.load(entry);
                data.pairs.put(key(pair.first, pair.second), pair);
            }
        }
        // getList gives an empty list when the entry is absent, so data without these lists loads
        // with no closed or blocked players.
        ListTag closedIds = tag.getList("Closed", Tag.TAG_COMPOUND);
        for (int i = 0; i < closedIds.size(); i++) {
            CompoundTag entry = closedIds.getCompound(i);
            if (entry.hasUUID("Id")) {
                data.closed.add(entry.getUUID("Id"));
            }
        }
        ListTag blockedIds = tag.getList("Blocked", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockedIds.size(); i++) {
            CompoundTag entry = blockedIds.getCompound(i);
            if (entry.hasUUID("By") && entry.hasUUID("Who")) {
                data.blocked.computeIfAbsent(entry.getUUID("By"), k -> new HashSet<>())
                        .add(entry.getUUID("Who"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Pair pair : pairs.values()) {
            // Bonds with zero affection, zero respect and no romance are not written, so bonds
            // that were only created or renamed vanish on reload, along with their stored names.
            if (pair.affection != 0 || pair.respect != 0 || pair.romance != RomanceStage.NONE) {
                list.add(pair.save());
            }
        }
        tag.put("Pairs", list);

        ListTag closedIds = new ListTag();
        for (UUID id : closed) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            closedIds.add(entry);
        }
        tag.put("Closed", closedIds);

        ListTag blockedIds = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> entry : blocked.entrySet()) {
            // Each blocker-blocked pair becomes its own row, which load regroups by the By UUID.
            for (UUID who : entry.getValue()) {
                CompoundTag row = new CompoundTag();
                row.putUUID("By", entry.getKey());
                row.putUUID("Who", who);
                blockedIds.add(row);
            }
        }
        tag.put("Blocked", blockedIds);
        return tag;
    }
}
