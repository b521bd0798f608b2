// Stand-in for Minecraft's Scoreboard: the members this mod calls, plain state, no game engine.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new HashMap<>(), teamsByPlayer = new HashMap<>();
    public boolean removePlayerFromTeam(String player) { PlayerTeam t = teamsByPlayer.remove(player); if (t == null) return false; t.getPlayers().remove(player); return true; }
    public void removePlayerFromTeam(String player, PlayerTeam team) { if (teamsByPlayer.get(player) == team) removePlayerFromTeam(player); }
    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }
}
