/*
 * Stores per-minion mastery and EP that built up while the minion could not take them, keyed by
 * lord UUID and minion slot, as saved data on the overworld. addPending adds to the entry, and
 * takePending removes it and hands it back. Both mark the data dirty, so save writes the map as a
 * list of compound entries and load rebuilds the map from that list.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public final class VampirismMinionOfflineProgress extends SavedData {

    private static final String ID = "trnightmare_vamp_minion_offline";

    /**
     * Running totals for one lord and slot; the fields are public and mutable, and merging builds
     * a new instance instead of changing these.
     */
    public static final class Pending {
        public double mastery;
        public double ep;

        public Pending(double mastery, double ep) {
            this.mastery = mastery;
            this.ep = ep;
        }
    }

    private final Map<String, Pending> pending = new HashMap<>();

    private VampirismMinionOfflineProgress() {}

    /**
     * The key is the UUID text, then a colon, then the slot. UUID text has no colons, so save can
     * split on the last one, and a negative slot such as "…:-1" still parses.
     */
    private static String key(UUID lord, int slot) {
        return lord + ":" + slot;
    }

    /**
     * Always uses the overworld's storage, so every dimension shares one instance. computeIfAbsent
     * loads the saved copy or creates an empty one on first use.
     */
    public static @NotNull VampirismMinionOfflineProgress get(@NotNull MinecraftServer server) {
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        return overworld.getDataStorage().computeIfAbsent(
                new Factory<>(VampirismMinionOfflineProgress::new, VampirismMinionOfflineProgress::load, DataFixTypes.LEVEL),
                ID
        );
    }

    static VampirismMinionOfflineProgress load(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        VampirismMinionOfflineProgress data = new VampirismMinionOfflineProgress();
        // Type 10 is the NBT compound type. A tag without "entries" gives an empty list and so no
        // pending entries.
        ListTag list = tag.getList("entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            UUID lord = e.getUUID("lord");
            int slot = e.getInt("slot");
            double mastery = e.getDouble("mastery");
            double ep = e.getDouble("ep");
            data.pending.put(key(lord, slot), new Pending(mastery, ep));
        }
        return data;
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        ListTag list = new ListTag();
        for (Map.Entry<String, Pending> en : pending.entrySet()) {
            CompoundTag e = new CompoundTag();
            String k = en.getKey();
            int c = k.lastIndexOf(':');
            UUID lord = UUID.fromString(k.substring(0, c));
            int slot = Integer.parseInt(k.substring(c + 1));
            e.putUUID("lord", lord);
            e.putInt("slot", slot);
            e.putDouble("mastery", en.getValue().mastery);
            e.putDouble("ep", en.getValue().ep);
            list.add(e);
        }
        tag.put("entries", list);
        return tag;
    }

    public void addPending(@NotNull UUID lord, int slot, double mastery, double ep) {
        // Repeated deposits for the same lord and slot are summed. For example, 10/100 pending
        // plus another 10/100 gives one entry of 20/200.
        pending.merge(key(lord, slot), new Pending(mastery, ep), (a, b) -> new Pending(a.mastery + b.mastery, a.ep + b.ep));
        setDirty();
    }

    public @NotNull Optional<Pending> takePending(@NotNull UUID lord, int slot) {
        // Removing the entry rather than reading it means stored progress can be handed out at
        // most once.
        Pending p = pending.remove(key(lord, slot));
        if (p != null) {
            setDirty();
            return Optional.of(p);
        }
        return Optional.empty();
    }
}
