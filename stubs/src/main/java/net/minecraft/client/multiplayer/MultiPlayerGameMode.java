// Stand-in for Minecraft's MultiPlayerGameMode: the local game mode; a menu button click reaches the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;
    public MultiPlayerGameMode(Minecraft mc) {}
    public GameType getPlayerMode() { return gameMode; }
    public GameType getGameModeForPlayer() { return gameMode; }
    /** The click reaches the server player's open menu, as the game's button-click packet does. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player p = net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayer();
        if (p == null || p.containerMenu.containerId != containerId || p.isSpectator() || !p.containerMenu.stillValid(p)) return;
        if (p.containerMenu.clickMenuButton(p, buttonId)) p.containerMenu.broadcastChanges();
    }
    public InteractionResult useItem(Player player, InteractionHand hand) {
        return player.getItemInHand(hand).use(player.level(), player, hand).getResult();
    }
}
