/*
 * Event carrying a server player and a faith name, both fixed at construction and exposed through
 * getters to listeners on the event bus.
 */
package com.github.ixrotro.trnightmare.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class GodhoodEvent extends Event {
    private final ServerPlayer player;
    private final String faithName;

    public GodhoodEvent(ServerPlayer player, String faithName) {
        this.player = player;
        this.faithName = faithName;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getFaithName() {
        return faithName;
    }
}
