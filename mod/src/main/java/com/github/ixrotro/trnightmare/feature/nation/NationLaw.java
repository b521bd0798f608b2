package com.github.ixrotro.trnightmare.feature.nation;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The laws a ruler can toggle. Each is an allowance: {@code true} permits the
 * thing, {@code false} forbids it. A new nation has none enacted.
 */
public enum NationLaw {
    PVP,
    OPEN_DOORS,
    OPEN_CONTAINERS,
    EXPLOSIONS,
    /** Binding at night (see {@link NationLaws#curfew}). */
    CURFEW,
    /** See {@link NationLaws#conscription}. */
    CONSCRIPTION,
    /** Opens the academy. */
    OPEN_ACADEMY;

    /** Lang-safe key, e.g. {@code open_doors}. */
    public String key() {
        // Locale.ROOT keeps lower-casing independent of the server's locale, so translation keys
        // stay stable.
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("trnightmare.nation.law." + key());
    }

    public Component description() {
        return Component.translatable("trnightmare.nation.law." + key() + ".description");
    }

    /** A fresh nation's laws: none enacted. */
    public static EnumSet<NationLaw> defaults() {
        return EnumSet.noneOf(NationLaw.class);
    }

    @Nullable
    public static NationLaw byKey(String key) {
        for (NationLaw law : values()) {
            // Case-insensitive; an unknown key gives null, not an exception.
            if (law.key().equalsIgnoreCase(key)) {
                return law;
            }
        }
        return null;
    }
}
