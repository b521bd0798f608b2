package com.github.ixrotro.trnightmare.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client side of the labyrinth rules: the server tells the client whether flight is denied in
 * the labyrinth (LabyrinthFlightPacket); while it is, the local player is kept out of the air.
 */
public final class LabyrinthRulesClient {
    private LabyrinthRulesClient() {}

    private static boolean flightDenied;

    public static void setFlightDenied(boolean denied) {
        flightDenied = denied;
        if (denied) enforce();
    }

    /** Stops the local player's flight while it is denied; call each client tick. */
    public static void enforce() {
        if (!flightDenied) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.isCreative() || player.isSpectator()) return;
        if (player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }
}
