/*
 * Gives callers a stateless static entry point for a player's Truly Nameless state and shown name,
 * computing nothing here so both always match the shared name logic.
 */
package com.github.ixrotro.trnightmare.feature.naming;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Truly Nameless: delegates to {@link CharacterNameHelper#namelessModeEnabled(ServerPlayer)} and
 * {@link CharacterNameHelper#displayName(ServerPlayer)}.
 */
public final class TrulyNamelessHelper {
    /**
     * Private and empty, so the class is never instantiated and is used only through its static
     * methods.
     */
    private TrulyNamelessHelper() {
    }

    public static boolean enabled(ServerPlayer player) {
        return CharacterNameHelper.namelessModeEnabled(player);
    }

    public static Component displayName(ServerPlayer player) {
        return CharacterNameHelper.displayName(player);
    }
}
