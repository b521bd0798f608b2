/*
 * Persists one Entry per dragon element in the overworld's saved-data storage, reached through
 * get(), so callers on one server share the same instance. An entry moves from NONE to ALIVE
 * through claim, from ALIVE to SLAIN through slain, and back to NONE through reset, while canSpawn
 * decides from the state and death time whether a new Lord may appear. Each mutator that changes
 * an entry calls setDirty so the game writes the map through save, and load rebuilds it from the
 * "lords" compound keyed by element id.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer.lord;

import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * World singleton: one record per element of at most one <em>active</em> Dragon
 * Lord, its locator (dimension + last known position), its lifecycle, its kill
 * count, and the per-element "announced" bit so the "has appeared" broadcast
 * fires exactly once.
 */
public final class DragonLordData extends SavedData {
    /**
     * Name under which the overworld's data storage keeps this record.
     */
    private static final String DATA_ID = "trnightmare_dragon_lords";

    public enum State {
        NONE,
        ALIVE,
        SLAIN
    }

    /**
     * Mutable per-element record whose fields change only inside DragonLordData; a deathTime of -1
     * means no death has been recorded.
     */
    public static final class Entry {
        private State state = State.NONE;
        private @Nullable UUID uuid;
        private ResourceKey<Level> dimension = Level.OVERWORLD;
        private BlockPos pos = BlockPos.ZERO;
        private long deathTime = -1;
        private boolean announced;
        private int kills;

        public State state() {
            return state;
        }

        public @Nullable UUID uuid() {
            return uuid;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public BlockPos pos() {
            return pos;
        }

        public long deathTime() {
            return deathTime;
        }

        public boolean announced() {
            return announced;
        }

        public int kills() {
            return kills;
        }

        /**
         * Serializes every field; the uuid key is omitted when there is none, which read detects
         * with hasUUID and restores as null.
         */
        private CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.putString("state", state.name());
            if (uuid != null) {
                tag.putUUID("uuid", uuid);
            }
            tag.putString("dimension", dimension.location().toString());
            tag.putLong("pos", pos.asLong());
            tag.putLong("death", deathTime);
            tag.putBoolean("announced", announced);
            tag.putInt("kills", kills);
            return tag;
        }

        /**
         * Rebuilds an entry leniently: an unrecognised state name becomes NONE, a dimension that
         * does not parse falls back to the overworld, and a missing death key becomes -1.
         */
        private static Entry read(CompoundTag tag) {
            Entry entry = new Entry();
            try {
                entry.state = State.valueOf(tag.getString("state"));
            } catch (IllegalArgumentException e) {
                entry.state = State.NONE;
            }
            entry.uuid = tag.hasUUID("uuid") ? tag.getUUID("uuid") : null;
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("dimension"));
            entry.dimension = dim == null
                    ? Level.OVERWORLD
                    : ResourceKey.create(Registries.DIMENSION, dim);
            entry.pos = BlockPos.of(tag.getLong("pos"));
            entry.deathTime = tag.contains("death") ? tag.getLong("death") : -1;
            entry.announced = tag.getBoolean("announced");
            entry.kills = tag.getInt("kills");
            return entry;
        }
    }

    /**
     * EnumMap keyed by element; the constructor fills in every element, so entry() returns a
     * record rather than null for any element.
     */
    private final Map<DragonElement, Entry> entries = new EnumMap<>(DragonElement.class);

    public DragonLordData() {
        for (DragonElement element : DragonElement.values()) {
            entries.put(element, new Entry());
        }
    }

    private static final SavedData.Factory<DragonLordData> FACTORY =
            new SavedData.Factory<>(DragonLordData::new, DragonLordData::load, null);

    /**
     * Returns the shared instance from overworld storage, created by the constructor or read
     * through load on first access.
     */
    public static DragonLordData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    public Entry entry(DragonElement element) {
        return entries.get(element);
    }

    /**
     * Try to make {@code uuid} the living Lord for {@code element} at the given
     * place. Claiming an already-claimed element is refused unless the requester
     * owns it (or {@code force} — the admin spawn command).
     *
     * @return {@code false} if a different Lord already holds the element
     */
    public boolean claim(DragonElement element, UUID uuid, ResourceKey<Level> dimension,
                         BlockPos pos, boolean force) {
        Entry entry = entry(element);
        // Refusal needs all four: an ALIVE record, a stored uuid, a different uuid and no force; a
        // NONE or SLAIN record, or the same uuid claiming again, is overwritten, while deathTime,
        // kills and announced keep their values.
        if (entry.state == State.ALIVE && entry.uuid != null && !entry.uuid.equals(uuid) && !force) {
            return false;
        }
        entry.state = State.ALIVE;
        entry.uuid = uuid;
        entry.dimension = dimension;
        entry.pos = pos;
        setDirty();
        return true;
    }

    /**
     * True only while ALIVE and holding this exact uuid, so after slain or reset a former Lord no
     * longer owns its element.
     */
    public boolean owns(DragonElement element, UUID uuid) {
        Entry entry = entry(element);
        return entry.state == State.ALIVE && uuid.equals(entry.uuid);
    }

    /** Update the stored locator, marking dirty only when it changed. */
    public void track(DragonElement element, ResourceKey<Level> dimension, BlockPos pos) {
        Entry entry = entry(element);
        // The dimension is compared by reference and the position by value; an unchanged locator
        // returns without marking the data dirty.
        if (entry.pos.equals(pos) && entry.dimension == dimension) {
            return;
        }
        entry.pos = pos;
        entry.dimension = dimension;
        setDirty();
    }

    /**
     * Keeps the uuid and locator, so list can still show where the Lord died; each call adds one
     * to kills.
     */
    public void slain(DragonElement element, long gameTime) {
        Entry entry = entry(element);
        entry.state = State.SLAIN;
        entry.deathTime = gameTime;
        entry.kills++;
        setDirty();
    }

    /** Admin reset: the element may spawn again. */
    public void reset(DragonElement element) {
        // Leaves kills, the locator and the announced bit as they are, so markAnnounced still
        // returns false after a reset.
        Entry entry = entry(element);
        entry.state = State.NONE;
        entry.uuid = null;
        entry.deathTime = -1;
        setDirty();
    }

    /**
     * Mark the one-time "has appeared" broadcast done.
     *
     * @return true exactly once per element (the caller should broadcast)
     */
    public boolean markAnnounced(DragonElement element) {
        Entry entry = entry(element);
        if (entry.announced) {
            return false;
        }
        entry.announced = true;
        setDirty();
        return true;
    }

    /**
     * NONE allows a spawn and ALIVE never does; a SLAIN element may return only with a positive
     * delay, converted to ticks at 24000 per day and truncated. E.g. 1.5 days is 36000 ticks, so a
     * Lord slain at tick 10000 may return from tick 46000, while a delay of 0 or less keeps it
     * slain until reset.
     */
    public boolean canSpawn(DragonElement element, long gameTime, double respawnAfterDays) {
        Entry entry = entry(element);
        return switch (entry.state) {
            case NONE -> true;
            case ALIVE -> false; // one active Lord per element, always
            case SLAIN -> respawnAfterDays > 0
                    && (gameTime - entry.deathTime) >= (long) (respawnAfterDays * 24000.0);
        };
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag lords = new CompoundTag();
        // Each entry is stored under its element's id, the same key load looks up.
        for (var e : entries.entrySet()) {
            lords.put(e.getKey().id(), e.getValue().write());
        }
        tag.put("lords", lords);
        return tag;
    }

    /**
     * Starts from a fully populated instance, so elements absent from the tag keep a fresh NONE
     * entry; keys are lowercased before lookup, and keys that match no element are dropped.
     */
    public static DragonLordData load(CompoundTag tag, HolderLookup.Provider registries) {
        DragonLordData data = new DragonLordData();
        CompoundTag lords = tag.getCompound("lords");
        for (String key : lords.getAllKeys()) {
            DragonElement element = DragonElement.byId(key.toLowerCase(Locale.ROOT));
            if (element != null) {
                data.entries.put(element, Entry.read(lords.getCompound(key)));
            }
        }
        return data;
    }
}
