package com.github.ixrotro.trnightmare.feature.cosmetic;

import net.minecraft.nbt.CompoundTag;

/**
 * Packed colour value shared by the cosmetic colour settings.
 *
 * {@code -1} means no colour override. Values without the {@link #CUSTOM} bit
 * are palette indices. Setting bit {@link #CUSTOM} turns the low 24 bits into
 * an exact RGB colour.
 */
public final class CosmeticColor {
    /** The sentinel meaning "do not apply a colour override". */
    public static final int RESET = -1;

    /** Marks that the low 24 bits are an exact RGB colour, not a palette index. */
    public static final int CUSTOM = 1 << 24;

    private CosmeticColor() {
    }

    public static boolean custom(int value) {
        // The sign check keeps RESET (-1, every bit set) from counting as custom.
        return value >= 0 && (value & CUSTOM) != 0;
    }

    public static int rgb(int value) {
        return value & 0xFFFFFF;
    }

    public static int of(int rgb) {
        return CUSTOM | (rgb & 0xFFFFFF);
    }

    /**
     * Normalises an incoming value: negatives become {@link #RESET}, custom
     * values keep only the custom bit and RGB, palette indices wrap into range.
     */
    public static int sanitize(int value, int presets) {
        if (value < 0) return RESET;
        // Drops bits above 24 so only the flag and RGB survive.
        if (custom(value)) return value & (CUSTOM | 0xFFFFFF);
        // presets must be positive, since zero makes floorMod throw.
        return Math.floorMod(value, presets);
    }

    public static int read(CompoundTag data, String key, int fallback, int presets) {
        if (!data.contains(key)) return fallback;
        int stored = data.getInt(key);
        // A stored negative wraps into palette range instead of reading as RESET. write removes
        // the key rather than storing -1.
        if (custom(stored)) return stored & (CUSTOM | 0xFFFFFF);
        return Math.floorMod(stored, presets);
    }

    public static void write(CompoundTag data, String key, int value, int presets) {
        int sanitized = sanitize(value, presets);
        // Removing the key makes later reads return their fallback.
        if (sanitized == RESET) data.remove(key);
        else data.putInt(key, sanitized);
    }

    public static int preset(int value, int fallback) {
        return custom(value) ? fallback : value;
    }

    public static int customOrZero(int value) {
        return custom(value) ? value : 0;
    }
}
