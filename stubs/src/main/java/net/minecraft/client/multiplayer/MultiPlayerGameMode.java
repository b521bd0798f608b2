// Stand-in for Minecraft's MultiPlayerGameMode: the local game mode; menu button clicks reach the open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType gameMode = GameType.SURVIVAL;
    public MultiPlayerGameMode(Minecraft mc) { this.minecraft = mc; }
    public GameType getPlayerMode() { return gameMode; }
    public GameType getGameModeForPlayer() { return gameMode; }
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player p = minecraft.player;
        if (p != null && p.containerMenu.containerId == containerId) p.containerMenu.clickMenuButton(p, buttonId);
    }
    public InteractionResult useItem(Player player, InteractionHand hand) {
        return player.getItemInHand(hand).use(player.level(), player, hand).getResult();
    }
}
