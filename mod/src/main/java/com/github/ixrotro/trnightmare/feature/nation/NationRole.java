/*
 * Ranks a nation member as citizen, executive or ruler, with case-insensitive lookup by name and
 * translated display names keyed by the lowercase constant name.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Rank within a nation.
 */
public enum NationRole {

    CITIZEN,
    EXECUTIVE,
    RULER;

    /** Executives and the ruler may manage the nation. */
    public boolean canManage() {
        return this == EXECUTIVE || this == RULER;
    }

    /**
     * The lowercase form round-trips through byName and also serves as the translation key suffix.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("trnightmare.nation.role." + key());
    }

    public static NationRole byName(String name) {
        for (NationRole role : values()) {
            if (role.name().equalsIgnoreCase(name)) {
                return role;
            }
        }
        // Any unmatched name, null included, falls back to the lowest rank.
        return CITIZEN;
    }
}
