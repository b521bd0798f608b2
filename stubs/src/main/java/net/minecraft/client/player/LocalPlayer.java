// Stand-in for Minecraft's LocalPlayer: the client's own player, with its input, stats and game mode; closing its menu, a
// swing of its arm and a drop tell the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public Input input = new Input();
    private final StatsCounter stats;

    public LocalPlayer(Minecraft mc, ClientLevel level, GameProfile profile, StatsCounter stats) {
        super(level, profile);
        this.minecraft = mc; this.stats = stats;
    }
    /** Tells the server the menu closed, then closes it here. */
    @Override public void closeContainer() {
        if (net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayer() instanceof net.minecraft.server.level.ServerPlayer serverPlayer
                && serverPlayer.containerMenu.containerId == containerMenu.containerId) serverPlayer.doCloseContainer();
        clientSideCloseContainer();
    }
    /** Swings here and, as the game's swing packet does, on the server player. */
    @Override public void swing(net.minecraft.world.InteractionHand hand) {
        super.swing(hand);
        if (net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayer() instanceof net.minecraft.world.entity.player.Player p) p.swing(hand);
    }
    /** The game's drop action reaches the server player, whose inventory this copy follows. */
    public boolean drop(boolean fullStack) {
        return net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayer() instanceof net.minecraft.server.level.ServerPlayer p && p.drop(fullStack);
    }
    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
    public StatsCounter getStats() { return stats; }
    public boolean isSpectator() { return minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR; }
    public boolean isCreative() { return minecraft.gameMode.getPlayerMode() == GameType.CREATIVE; }
}
