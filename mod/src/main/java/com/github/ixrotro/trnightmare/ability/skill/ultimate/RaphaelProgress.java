package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

// Persistent per-player Raphael data. Values live in a compound nested under
// KEY on the player's persistent data; reads go through the tag directly,
// writes copy the compound and put it back.
public final class RaphaelProgress {
    private static final String KEY = "trnightmare_raphael_data";

    private static CompoundTag tag(Player p) {
        CompoundTag root = p.getPersistentData();
        // A missing key, or a non-compound value under KEY, is replaced by an empty compound. On a
        // fresh player, reads therefore give 0, false or "".
        if (!root.contains(KEY, Tag.TAG_COMPOUND)) {
            root.put(KEY, new CompoundTag());
        }
        return root.getCompound(KEY);
    }

    private static void save(Player p, CompoundTag compound) {
        // A null argument stores an empty compound, which resets every value under KEY.
        if (compound == null) compound = new CompoundTag();
        // A copy is stored, so later edits to the caller's compound do not reach the player data.
        p.getPersistentData().put(KEY, compound.copy());
    }

    // ── Social points ──

    public static int getSocialPoints(Player p) {
        return tag(p).getInt("socialPoints");
    }

    public static void setSocialPoints(Player p, int value) {
        CompoundTag copy = tag(p).copy();
        copy.putInt("socialPoints", value);
        save(p, copy);
    }

    public static void addSocialPoints(Player p, int delta) {
        // This is a separate read and write, and the sum is plain int arithmetic.
        setSocialPoints(p, getSocialPoints(p) + delta);
    }

    // ── Manas flag ──

    public static boolean isManas(Player p) {
        return tag(p).getBoolean("manas");
    }

    public static void setManas(Player p, boolean value) {
        CompoundTag copy = tag(p).copy();
        copy.putBoolean("manas", value);
        save(p, copy);
    }

    // ── Ego name. Empty string means unset. ──

    public static String getEgoName(Player p) {
        return tag(p).getString("egoName");
    }

    public static void setEgoName(Player p, String value) {
        CompoundTag copy = tag(p).copy();
        // Null is stored as "", which reads back as unset.
        copy.putString("egoName", value == null ? "" : value);
        save(p, copy);
    }

    // ── Social-gain cooldowns ──
    // Keyed per channel; each stores the game-tick of the last successful
    // social gain.

    public static long getLastSocialGainTick(Player p, String key) {
        return tag(p).getLong("socialCooldown_" + key);
    }

    public static void setLastSocialGainTick(Player p, String key, long ticks) {
        CompoundTag copy = tag(p).copy();
        copy.putLong("socialCooldown_" + key, ticks);
        save(p, copy);
    }

    // Test-and-stamp: returns true (and records gameTime) if
    // `cooldownTicks` have elapsed since the last successful call for
    // `key`; returns false without stamping if the window has not yet
    // elapsed.
    public static boolean trySocialCooldown(Player p, String key, long gameTime, long cooldownTicks) {
        CompoundTag src = tag(p);
        long last = src.getLong("socialCooldown_" + key);
        // A key that has never been stamped reads as 0, so the first call passes once gameTime >=
        // cooldownTicks. With last 500, gameTime 1000 and cooldown 600, the elapsed 500 is less
        // than 600, so the call returns false.
        if (gameTime - last < cooldownTicks) return false;
        CompoundTag copy = src.copy();
        copy.putLong("socialCooldown_" + key, gameTime);
        save(p, copy);
        return true;
    }

    // Converts a seconds-denominated window to game-ticks before testing.
    public static boolean trySocialCooldownSeconds(Player p, String key, long gameTime, int cooldownSeconds) {
        // Widening to long before the multiply avoids int overflow, so 30 seconds becomes 600
        // ticks.
        return trySocialCooldown(p, key, gameTime, (long) cooldownSeconds * 20L);
    }
}
