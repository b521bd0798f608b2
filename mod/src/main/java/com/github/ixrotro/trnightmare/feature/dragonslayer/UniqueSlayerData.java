package com.github.ixrotro.trnightmare.feature.dragonslayer;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Server-wide registry for the limited dragon-slayer magics. Only one copy of each
 * may exist, so the server tracks where that copy currently is.
 *
 * <p>Each limited element is in exactly one {@link State}:
 * <ul>
 *   <li>{@link State#FREE} &mdash; no copy exists.</li>
 *   <li>{@link State#TOME} &mdash; the copy exists as a tome with no owner yet.</li>
 *   <li>{@link State#SEALED} &mdash; the copy exists in sealed form with no owner.</li>
 *   <li>{@link State#HELD} &mdash; a single player owns the copy.</li>
 * </ul>
 *
 * <p>Persisted in the overworld's SavedData, so the scarcity survives restarts.
 */
public final class UniqueSlayerData extends SavedData {

    private static final String DATA_ID = "trnightmare_unique_slayers";
    /**
     * No data-fixer type is given, so stored tags are read back exactly as they were written.
     */
    private static final SavedData.Factory<UniqueSlayerData> FACTORY =
            new SavedData.Factory<>(UniqueSlayerData::new, UniqueSlayerData::load, null);

    /** Where a limited element's single copy currently is. */
    public enum State {
        /** No copy exists anywhere; free to be re-discovered. */
        FREE,
        /** The copy exists as a tome. */
        TOME,
        /** The copy exists in sealed form. */
        SEALED,
        /** A player owns the single copy. */
        HELD
    }

    /** A limited element's current state. {@code owner} is the holder when {@code state == HELD}. */
    public record Entry(State state, @Nullable UUID owner, String ownerName, long since) {
        public static final Entry EMPTY = new Entry(State.FREE, null, "", 0L);
    }

    /**
     * FREE entries are never stored: a missing key means FREE, and entry() returns EMPTY for it.
     */
    private final Map<ArcaneSlayerElement, Entry> entries = new EnumMap<>(ArcaneSlayerElement.class);

    public static UniqueSlayerData get(MinecraftServer server) {
        // Always kept on the overworld, so every dimension shares one record. It is created empty
        // on first access.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    /** The tracked entry for a limited element, or an empty FREE entry if it has no copy. */
    public Entry entry(ArcaneSlayerElement element) {
        return entries.getOrDefault(element, Entry.EMPTY);
    }

    /** Sets a state. {@link Entry#EMPTY} (i.e. {@link State#FREE}) clears the record. */
    public void set(ArcaneSlayerElement element, Entry entry) {
        // Removing FREE entries keeps stored values non-FREE. setDirty makes the change persist on
        // the next save.
        if (entry.state() == State.FREE) entries.remove(element);
        else entries.put(element, entry);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        for (var e : entries.entrySet()) {
            Entry entry = e.getValue();
            CompoundTag slot = new CompoundTag();
            slot.putString("state", entry.state().name());
            if (entry.owner() != null) slot.putUUID("owner", entry.owner());
            slot.putString("ownerName", entry.ownerName());
            slot.putLong("since", entry.since());
            // Keyed by element id. The owner tag is written only when an owner exists, and load
            // reads it back as null when absent.
            tag.put(e.getKey().id(), slot);
        }
        return tag;
    }

    public static UniqueSlayerData load(CompoundTag tag, HolderLookup.Provider registries) {
        UniqueSlayerData data = new UniqueSlayerData();
        for (String key : tag.getAllKeys()) {
            ArcaneSlayerElement element = ArcaneSlayerElement.byId(key);
            // Keys that no longer resolve to an element are dropped, and they vanish on the next
            // save.
            if (element == null) continue;
            CompoundTag slot = tag.getCompound(key);
            State state;
            // Unknown state names skip the slot instead of failing the whole load.
            try { state = State.valueOf(slot.getString("state").toUpperCase(java.util.Locale.ROOT)); }
            catch (IllegalArgumentException ex) { continue; }
            // A stored FREE is discarded, keeping the same rule that set() enforces.
            if (state == State.FREE) continue;
            data.entries.put(element, new Entry(state,
                    slot.hasUUID("owner") ? slot.getUUID("owner") : null,
                    slot.getString("ownerName"), slot.getLong("since")));
        }
        return data;
    }

}
