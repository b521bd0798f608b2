// Stand-in for Minecraft's MultiPlayerGameMode: the local game mode; a changed hotbar slot (each tick), a menu button click, an item
// use (on a block, an entity or alone) or release, a swap of hands and an attack reach the server player, as the game's packets do.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;
    private final Minecraft minecraft;
    private int carriedIndex = -1;
    public MultiPlayerGameMode(Minecraft mc) { minecraft = mc; }
    /** The client tick's part: the hotbar slot reaches the server when it changed. */
    public void tick() { server(minecraft.player); }
    public GameType getPlayerMode() { return gameMode; }
    public GameType getGameModeForPlayer() { return gameMode; }
    /** The click reaches the server player's open menu, as the game's button-click packet does. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player p = net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayer();
        if (p == null || p.containerMenu.containerId != containerId || p.isSpectator() || !p.containerMenu.stillValid(p)) return;
        if (p.containerMenu.clickMenuButton(p, buttonId)) p.containerMenu.broadcastChanges();
    }
    /** The game's use-item packet: the server player uses the item in that hand through its game mode. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ServerPlayer p = server(player);
        return p == null ? InteractionResult.PASS : p.gameMode.useItem(p, p.level(), p.getItemInHand(hand), hand);
    }
    /** The game's use-item-on packet: the server player uses the item in that hand on the block hit through its game mode. */
    public InteractionResult useItemOn(Player player, InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        ServerPlayer p = server(player);
        return p == null ? InteractionResult.PASS : p.gameMode.useItemOn(p, p.level(), p.getItemInHand(hand), hand, hit);
    }
    /** The game's interact-at packet: the server player's game mode interacts at the hit's place on the entity of the target's id. */
    public InteractionResult interactAt(Player player, Entity target, net.minecraft.world.phys.EntityHitResult hit, InteractionHand hand) {
        ServerPlayer p = server(player);
        return p != null && p.level().getEntity(target.getId()) instanceof Entity e ? p.gameMode.interactAt(e, hit.getLocation().subtract(target.position()), hand) : InteractionResult.PASS;
    }
    /** The game's interact packet: the server player's game mode interacts with the entity of the target's id. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        ServerPlayer p = server(player);
        return p != null && p.level().getEntity(target.getId()) instanceof Entity e ? p.gameMode.interact(e, hand) : InteractionResult.PASS;
    }
    /** The game's release-use-item action: the server player lets go of the item it uses. */
    public void releaseUsingItem(Player player) {
        ServerPlayer p = server(player);
        if (p != null) p.releaseUsingItem();
    }
    /** The game's swap-hands action: the server player's main and off hand items change places and any use stops. */
    public void swapHands(Player player) {
        ServerPlayer p = server(player);
        if (p == null || p.isSpectator()) return;
        net.minecraft.world.item.ItemStack off = p.getOffhandItem();
        p.setItemInHand(InteractionHand.OFF_HAND, p.getMainHandItem());
        p.setItemInHand(InteractionHand.MAIN_HAND, off);
        p.stopUsingItem();
    }
    /** The game's attack packet: the server player attacks the entity of the target's id in its level. */
    public void attack(Player player, Entity target) {
        ServerPlayer p = server(player);
        if (p != null && p.level().getEntity(target.getId()) instanceof Entity e) p.attack(e);
        player.resetAttackStrengthTicker();
    }
    /** The server player of the client, told the client's hotbar slot first if it changed since last told (the game's carried-item packet). */
    private ServerPlayer server(Player player) {
        if (!(net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayer() instanceof ServerPlayer p)) return null;
        if (player.getInventory().selected != carriedIndex) p.getInventory().selected = carriedIndex = player.getInventory().selected;
        return p;
    }
}
