// Stand-in for Vampirism's FactionPlayerHandler: one player's faction, level and lord level; changes post FactionLevelChanged
// and reach the client's copy of the player, as Vampirism syncs them, also when the client's player joins; they follow the player
// through death to its respawned player.
package de.teamlapen.vampirism.entity.factions;

import de.teamlapen.vampirism.api.entity.factions.IPlayableFaction;
import de.teamlapen.vampirism.api.entity.player.IFactionPlayer;
import de.teamlapen.vampirism.api.entity.player.ILordPlayer;
import de.teamlapen.vampirism.api.entity.player.skills.ISkill;
import de.teamlapen.vampirism.api.entity.player.skills.ISkillHandler;
import de.teamlapen.vampirism.api.event.PlayerFactionEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class FactionPlayerHandler implements ILordPlayer {
    /**
     * Handlers live in this weak map keyed by player, unlike Vampirism, which stores the data on
     * the player itself.
     */
    private static final Map<Player, FactionPlayerHandler> HANDLERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Player player;
    private IPlayableFaction<?> faction;
    private int level;
    private int lordLevel;
    private final FactionPlayer factionPlayer = new FactionPlayer();

    public FactionPlayerHandler(Player player) { this.player = player; }

    public static FactionPlayerHandler get(Player player) { return HANDLERS.computeIfAbsent(player, FactionPlayerHandler::new); }

    @Override public Player getPlayer() { return player; }
    public Player asEntity() { return player; }

    @SuppressWarnings("unchecked")
    public IPlayableFaction<? extends IFactionPlayer<?>> getCurrentFaction() { return (IPlayableFaction<? extends IFactionPlayer<?>>) (IPlayableFaction<?>) faction; }
    public int getCurrentLevel() { return faction == null ? 0 : level; }
    public boolean isInFaction(IPlayableFaction<?> f) { return f != null && f.equals(faction); }
    @Override public int getLordLevel() { return lordLevel; }
    public int getMaxMinions() { return lordLevel; }

    public boolean setLordLevel(int lordLevel) {
        if (faction == null || lordLevel < 0 || lordLevel > faction.getHighestLordLevel()) return false;
        this.lordLevel = lordLevel;
        syncToClient();
        return true;
    }

    /** Joins the faction at the level (null faction or level 0 leaves); posts FactionLevelChanged. */
    public boolean setFactionAndLevel(IPlayableFaction<?> newFaction, int newLevel) {
        if (newFaction != null && (newLevel < 0 || newLevel > newFaction.getHighestReachableLevel())) return false;
        IPlayableFaction<?> oldFaction = faction;
        int oldLevel = getCurrentLevel();
        if (newFaction == null || newLevel == 0) {
            faction = null;
            level = 0;
            lordLevel = 0;
        } else {
            if (!newFaction.equals(faction)) lordLevel = 0;
            faction = newFaction;
            level = newLevel;
        }
        syncToClient();
        NeoForge.EVENT_BUS.post(new PlayerFactionEvent.FactionLevelChanged(this, oldFaction, oldLevel, faction, getCurrentLevel()));
        return true;
    }

    /**
     * Copies the fields straight into the client player's handler in the same process, unlike
     * Vampirism, which sends them to the client over the network.
     */
    private void syncToClient() {
        Player client = NetworkRegistry.clientPlayer;
        if (client == null || client == player || !NetworkRegistry.isClientOf(player)) return;
        FactionPlayerHandler copy = get(client);
        copy.faction = faction;
        copy.level = level;
        copy.lordLevel = lordLevel;
    }

    /** Vampirism's sync on join: the client's new player takes its server player's faction, level and lord level. */
    public static void onClientJoin(ClientPlayerNetworkEvent.LoggingIn event) {
        Player server = NetworkRegistry.serverPlayer();
        if (server != null) get(server).syncToClient();
    }

    /** Vampirism keeps a player's faction through death: the new player takes the old one's faction, levels and skills. */
    public static void onClone(PlayerEvent.Clone event) {
        FactionPlayerHandler old = get(event.getOriginal()), now = get(event.getEntity());
        now.faction = old.faction;
        now.level = old.level;
        now.lordLevel = old.lordLevel;
        now.factionPlayer.skills.addAll(old.factionPlayer.skills);
        now.syncToClient();
    }

    public boolean setFactionLevel(IPlayableFaction<?> f, int newLevel) { return isInFaction(f) && setFactionAndLevel(f, newLevel); }

    public void leaveFaction(boolean die) {
        setFactionAndLevel(null, 0);
        factionPlayer.skills.clear();
        if (die) player.kill();
    }

    /** The player's side of the current faction, present while they are in one. */
    @SuppressWarnings("unchecked")
    public <T extends IFactionPlayer<T>> Optional<T> getCurrentFactionPlayer() { return faction == null ? Optional.empty() : Optional.of((T) (Object) factionPlayer); }

    /**
     * In this stub one object serves every faction and keeps skills as a plain set; Vampirism
     * gives each faction its own player object, such as its vampire or hunter player, with that
     * faction's own skill handler.
     */
    private final class FactionPlayer implements IFactionPlayer<FactionPlayer>, ISkillHandler<FactionPlayer> {
        private final Set<ISkill<?>> skills = new HashSet<>();

        @Override public Player asEntity() { return player; }
        @SuppressWarnings("unchecked") @Override public IPlayableFaction<FactionPlayer> getFaction() { return (IPlayableFaction<FactionPlayer>) faction; }
        @Override public int getLevel() { return getCurrentLevel(); }
        @Override public ISkillHandler<FactionPlayer> getSkillHandler() { return this; }
        @Override public boolean isSkillEnabled(ISkill<?> skill) { return skills.contains(skill); }
        @Override public void enableSkill(ISkill<FactionPlayer> skill) { skills.add(skill); }
        @Override public void resetSkills() { skills.clear(); }
    }
}
