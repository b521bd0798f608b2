package com.github.ixrotro.trnightmare.feature.spellcraft;

import org.jetbrains.annotations.Nullable;

/**
 * The spellcraft paths a player can follow. Each path has an id, an accent color and derived
 * translation keys, capstone and mastery ids and a requirement string.
 */
public enum SpellPath {
    /**
     * Each color has its alpha byte set to 0xFF, so every accent is fully opaque ARGB.
     */
    ELEMENTALIST("elementalist", 0xFFFF7A3A),
    ARCANIST("arcanist", 0xFFB06BFF),
    RITUALIST("ritualist", 0xFF3FC8A0),
    BATTLEMAGE("battlemage", 0xFFE0464A),
    SUMMONER("summoner", 0xFF6FD08A),
    WARDEN("warden", 0xFF6FA8E8),
    HEXER("hexer", 0xFF9A3FC0);

    private final String id;
    private final int color;

    SpellPath(String id, int color) {
        this.id = id;
        this.color = color;
    }

    public String id() {
        return id;
    }

    /** Accent color of this path (ARGB). */
    public int color() {
        return color;
    }

    public String key() {
        // For ELEMENTALIST this gives trnightmare.spellcraft.path.elementalist, and descKey adds
        // ".desc" to it.
        return "trnightmare.spellcraft.path." + id;
    }

    public String descKey() {
        return key() + ".desc";
    }

    /** Id of this path's capstone. */
    public String capstone() {
        return "capstone_" + id;
    }

    /** Id of this path's mastery. */
    public String mastery() {
        return "mastery_" + id;
    }

    /** Requirement string that names this path. */
    public String requirement() {
        return "path:" + id;
    }

    /** Parses a path from its id, or {@code null} when the id matches no path. */
    @Nullable
    public static SpellPath byId(String id) {
        // The comparison runs on each constant's own id, so a null or unknown id matches nothing
        // and ends in null rather than throwing.
        for (SpellPath path : values()) {
            if (path.id.equals(id)) {
                return path;
            }
        }
        return null;
    }
}
