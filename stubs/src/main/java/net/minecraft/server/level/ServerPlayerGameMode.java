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
    /** The player breaks a block: BlockEvent.BreakEvent first (cancelled: the block stays), then it goes; outside creative it drops. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.Level level = player.level();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.blockActionRestricted(level, pos, gameModeForPlayer)) return false;
        if (net.neoforged.neoforge.common.CommonHooks.fireBlockBreak(level, gameModeForPlayer, player, pos, state).isCanceled()) return false;
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        if (!state.getBlock().onDestroyedByPlayer(state, level, pos, player, !isCreative(), level.getFluidState(pos))) return false;
        state.getBlock().destroy(level, pos, state);
        if (!isCreative()) net.minecraft.world.level.block.Block.dropResources(state, level, pos, be, player, player.getMainHandItem());
        return true;
    }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
}
