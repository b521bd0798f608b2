/*
 * Bus event carrying the server player and the faith name it concerns; it holds no logic, and both
 * fields are final.
 */
package com.github.ixrotro.trnightmare.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class FaithfulEvent extends Event {
    private final ServerPlayer player;
    private final String faithName;

    public FaithfulEvent(ServerPlayer player, String faithName) {
        this.player = player;
        this.faithName = faithName;
    }

    public ServerPlayer getPlayer() { return player; }
    public String getFaithName() { return faithName; }
}
