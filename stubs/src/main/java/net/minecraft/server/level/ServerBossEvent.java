// Stand-in for Minecraft's ServerBossEvent: a boss bar and the players who see it.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;
    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(Mth.createInsecureUUID(net.minecraft.util.RandomSource.create()), name, color, overlay); }
    /**
     * Unlike the game, adding, removing or hiding sends no boss-bar packets to players; only the
     * set and the flag change.
     */
    public void addPlayer(ServerPlayer p) { players.add(p); }
    public void removePlayer(ServerPlayer p) { players.remove(p); }
    public void removeAllPlayers() { players.clear(); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
}
