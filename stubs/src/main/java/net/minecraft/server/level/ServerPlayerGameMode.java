// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL, previousGameModeForPlayer;
    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean changeGameModeForPlayer(GameType t) {
        if (t == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer; gameModeForPlayer = t;
        var a = player.getAbilities();
        a.instabuild = t == GameType.CREATIVE; a.mayfly = t == GameType.CREATIVE || t == GameType.SPECTATOR;
        a.invulnerable = a.mayfly; a.mayBuild = t == GameType.SURVIVAL || t == GameType.CREATIVE;
        if (!a.mayfly) a.flying = false;
        player.onUpdateAbilities();
        return true;
    }
    public net.minecraft.world.InteractionResult useItem(ServerPlayer p, net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || p.getCooldowns().isOnCooldown(stack.getItem())) return net.minecraft.world.InteractionResult.PASS;
        return stack.use(level, p, hand).getResult();
    }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
}
