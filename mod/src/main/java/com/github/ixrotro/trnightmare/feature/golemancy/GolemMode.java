package com.github.ixrotro.trnightmare.feature.golemancy;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * What a player commands their constructs to do. {@link #FOLLOW} is the fallback for unknown ids.
 */
public enum GolemMode {
    /** Follow the owner (the default). */
    FOLLOW,
    /** Guard a point. */
    GUARD,
    /** Attack the player's selected target. */
    ATTACK,
    /** Return. */
    RETURN,
    /** Do the construct's work. */
    WORK;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("trnightmare.golemancy.mode." + id());
    }

    public static GolemMode byId(String id) {
        for (GolemMode mode : values()) {
            if (mode.id().equals(id)) return mode;
        }
        // Unknown ids, and null, give FOLLOW.
        return FOLLOW;
    }

    public static GolemMode byOrdinal(int ordinal) {
        GolemMode[] all = values();
        // floorMod wraps in both directions, so -1 gives WORK and 5 gives FOLLOW, which lets
        // cycling step past either end.
        return all[Math.floorMod(ordinal, all.length)];
    }
}
