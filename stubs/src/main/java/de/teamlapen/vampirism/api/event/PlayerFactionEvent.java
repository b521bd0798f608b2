// Stand-in for Vampirism's PlayerFactionEvent: posted on the game bus when a player's faction level changes.
package de.teamlapen.vampirism.api.event;

import de.teamlapen.vampirism.api.entity.factions.IPlayableFaction;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import net.neoforged.bus.api.Event;

public abstract class PlayerFactionEvent extends Event {
    private final FactionPlayerHandler player;

    protected PlayerFactionEvent(FactionPlayerHandler player) { this.player = player; }

    public FactionPlayerHandler getPlayer() { return player; }

    public static class FactionLevelChanged extends PlayerFactionEvent {
        private final IPlayableFaction<?> oldFaction, currentFaction;
        private final int oldLevel, newLevel;

        public FactionLevelChanged(FactionPlayerHandler player, IPlayableFaction<?> oldFaction, int oldLevel, IPlayableFaction<?> currentFaction, int newLevel) {
            super(player);
            this.oldFaction = oldFaction; this.oldLevel = oldLevel; this.currentFaction = currentFaction; this.newLevel = newLevel;
        }

        public IPlayableFaction<?> getCurrentFaction() { return currentFaction; }
        public int getOldLevel() { return oldLevel; }
        public int getNewLevel() { return newLevel; }
    }
}
