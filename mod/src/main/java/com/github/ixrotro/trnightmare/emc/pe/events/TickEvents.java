/*
 * Provides a player fire-resistance check that answers false for every player, whatever the
 * player's state.
 */
package com.github.ixrotro.trnightmare.emc.pe.events;

import net.minecraft.world.entity.player.Player;

public final class TickEvents {
    private TickEvents() {
    }

    public static boolean shouldPlayerResistFire(Player player) {
        return false;
    }
}
