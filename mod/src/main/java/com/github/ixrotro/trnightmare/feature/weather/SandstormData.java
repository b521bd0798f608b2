/*
 * Keeps the storm cycle in the overworld's saved-data storage under one id. It holds the active
 * flag, the remaining storm ticks, the calm ticks and the seed. Every mutator marks the data
 * dirty, but the two tick methods do so only when their counter is a multiple of 200. Between
 * those points a save can hold a countdown up to 199 ticks old.
 */
package com.github.ixrotro.trnightmare.feature.weather;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The sandstorm state across restarts, saved with the overworld.
 */
public final class SandstormData extends SavedData {
    private static final String FILE_ID = "trnightmare_sandstorm";

    private boolean active;
    private int remaining;
    /**
     * -1 means no calm has been rolled yet; Sandstorm then rolls one on its next tick.
     */
    private int calm = -1;
    private long seed;

    public static SandstormData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SandstormData::new, SandstormData::load), FILE_ID);
    }

    private static SandstormData load(CompoundTag tag, HolderLookup.Provider provider) {
        SandstormData data = new SandstormData();
        data.active = tag.getBoolean("Active");
        data.remaining = tag.getInt("Remaining");
        // Without the contains check, a missing key would read as 0, and the tick would treat the
        // calm as already over.
        data.calm = tag.contains("Calm") ? tag.getInt("Calm") : -1;
        data.seed = tag.getLong("Seed");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("Active", active);
        tag.putInt("Remaining", remaining);
        tag.putInt("Calm", calm);
        tag.putLong("Seed", seed);
        return tag;
    }

    public boolean active() {
        return active;
    }

    public int remaining() {
        return remaining;
    }

    public int calm() {
        return calm;
    }

    public long seed() {
        return seed;
    }

    void start(int ticks, long seed) {
        this.active = true;
        // The floor of 1 makes even a zero or negative request last one tick.
        this.remaining = Math.max(1, ticks);
        this.seed = seed;
        setDirty();
    }

    void stop(int calmTicks) {
        this.active = false;
        this.remaining = 0;
        this.calm = Math.max(1, calmTicks);
        setDirty();
    }

    void tickActive() {
        remaining--;
        // Counting down from 400, only the step that reaches 200 (and later 0) marks the data
        // dirty.
        if (remaining % 200 == 0) {
            setDirty();
        }
    }

    void tickCalm() {
        calm--;
        if (calm % 200 == 0) {
            setDirty();
        }
    }

    /**
     * Unlike stop, this stores the value without clamping it.
     */
    void setCalm(int ticks) {
        this.calm = ticks;
        setDirty();
    }
}
