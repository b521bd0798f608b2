package com.github.ixrotro.trnightmare.ability.skill.unique.host;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The hivemind itself, kept server-side and written to the world's saved data so it outlives
 * restarts. Each Host owns one hive, mapping linked members to their names in the order they were
 * linked.
 */
public final class HiveData extends SavedData {
    /**
     * Saved data is stored under this name, so renaming it leaves hives already saved under the
     * old name unread.
     */
    private static final String NAME = "trnightmare_hivemind";

    /** One hive: every linked member with its name, and the current main Host, if any. */
    public static final class Hive {
        /**
         * Insertion order survives restarts because save writes members in map order and load
         * re-inserts them in that order. Re-linking an existing member replaces its name but keeps
         * its original position.
         */
        public final LinkedHashMap<UUID, String> members = new LinkedHashMap<>();
        public @Nullable UUID mainHost;
    }

    private final Map<UUID, Hive> hives = new HashMap<>();

    public static HiveData get(final MinecraftServer server) {
        // Always stored in the overworld's data storage, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(HiveData::new, HiveData::load, null), NAME);
    }

    /** The hive owned by {@code owner}, created empty when it does not exist yet. */
    public Hive hive(final UUID owner) {
        // Creating a hive here does not mark the data dirty. An empty hive is dropped on save
        // anyway.
        return this.hives.computeIfAbsent(owner, id -> new Hive());
    }

    /** The owner of the hive {@code member} is linked to, or null when it is in none. */
    public @Nullable UUID ownerOf(final UUID member) {
        // This scans every hive, so cost grows with the total number of linked members.
        for (final var entry : this.hives.entrySet()) {
            if (entry.getValue().members.containsKey(member)) return entry.getKey();
        }
        return null;
    }

    /** Links a member under the given name. */
    public void link(final UUID owner, final UUID member, final String name) {
        this.hive(owner).members.put(member, name);
        this.setDirty();
    }

    /** Unlinks one member. True when there was something to remove. */
    public boolean unlink(final UUID owner, final UUID member) {
        final Hive hive = this.hives.get(owner);
        // Returns false without marking dirty when the owner has no hive or the member was not
        // linked.
        if (hive == null || hive.members.remove(member) == null) return false;
        // This keeps the main Host from pointing at a member that is no longer linked.
        if (member.equals(hive.mainHost)) hive.mainHost = null;
        this.setDirty();
        return true;
    }

    /**
     * Membership is not checked here. Passing null clears the slot, and a missing hive is created.
     */
    public void setMainHost(final UUID owner, final @Nullable UUID member) {
        this.hive(owner).mainHost = member;
        this.setDirty();
    }

    /** Frees every main-Host slot held by {@code member}. */
    public void clearMainHost(final UUID member) {
        // One player may hold the main slot in several hives, so every hive is checked.
        for (final Hive hive : this.hives.values()) {
            if (member.equals(hive.mainHost)) {
                hive.mainHost = null;
                this.setDirty();
            }
        }
    }

    /** Removes the owner's whole hive, members included. */
    public void dissolve(final UUID owner) {
        if (this.hives.remove(owner) != null) this.setDirty();
    }

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider provider) {
        final ListTag list = new ListTag();
        this.hives.forEach((owner, hive) -> {
            // A hive with no members is not written, even if it has a main Host, so it is gone
            // after a restart.
            if (hive.members.isEmpty()) return;
            final CompoundTag entry = new CompoundTag();
            entry.putUUID("owner", owner);
            // The key is omitted when there is no main Host, which is why load checks hasUUID.
            if (hive.mainHost != null) entry.putUUID("main", hive.mainHost);
            final ListTag members = new ListTag();
            hive.members.forEach((id, name) -> {
                final CompoundTag member = new CompoundTag();
                member.putUUID("id", id);
                member.putString("name", name);
                members.add(member);
            });
            entry.put("members", members);
            list.add(entry);
        });
        tag.put("hives", list);
        return tag;
    }

    private static HiveData load(final CompoundTag tag, final HolderLookup.Provider provider) {
        final HiveData data = new HiveData();
        // 10 is the NBT compound tag type. A list stored with another element type reads as empty.
        for (final Tag raw : tag.getList("hives", 10)) {
            final CompoundTag entry = (CompoundTag) raw;
            final Hive hive = new Hive();
            if (entry.hasUUID("main")) hive.mainHost = entry.getUUID("main");
            for (final Tag rawMember : entry.getList("members", 10)) {
                final CompoundTag member = (CompoundTag) rawMember;
                hive.members.put(member.getUUID("id"), member.getString("name"));
            }
            // If two entries share an owner, the later one replaces the earlier.
            data.hives.put(entry.getUUID("owner"), hive);
        }
        return data;
    }
}
