// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode: its use of items, on blocks and entities, with
// NeoForge's interaction events, and its breaking of blocks.
package net.minecraft.server.level;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL, previousGameModeForPlayer;
    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean changeGameModeForPlayer(GameType t) {
        if (t == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer; gameModeForPlayer = t;
        t.updatePlayerAbilities(player.getAbilities());
        player.onUpdateAbilities();
        return true;
    }
    /** The game's use of the held item: RightClickItem first (cancelled: its result, no use), then the stack's use, whose returned stack goes into the hand. */
    public InteractionResult useItem(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || p.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        net.minecraft.world.InteractionResultHolder<ItemStack> used = stack.use(level, p, hand);
        if (used.getObject() != stack) p.setItemInHand(hand, used.getObject()); // the stack the use hands back goes into the hand
        return used.getResult();
    }
    /**
     * The game's use of the held item on a block: RightClickBlock first (cancelled: its result), then the item's first use, the
     * block's use with the item, without it (main hand; sneaking with an item skips the block), then the item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(p, hand, hit);
        if (!event.getUseItem().isFalse()) {
            InteractionResult first = stack.getItem().onItemUseFirst(stack, context);
            if (first != InteractionResult.PASS) return first;
        }
        if (!(p.isSecondaryUseActive() && (!p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty()))) {
            ItemInteractionResult withItem = state.useItemOn(p.getItemInHand(hand), level, p, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, p, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (event.getUseItem().isFalse() || stack.isEmpty() || p.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult used = stack.getItem().useOn(context);
        if (isCreative()) stack.setCount(count);
        return used;
    }
    /** The game's interact-at packet: EntityInteractSpecific at the hit's place on the target (cancelled: its result). */
    public InteractionResult interactAt(Entity target, Vec3 local, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteractSpecific event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, local));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }
    /**
     * The game's interact packet (the player's interaction with an entity): EntityInteract, with Architectury's INTERACT_ENTITY (a
     * cancelled event or an answer ends it with its result), then the target's own interact, then the held item's on a living target.
     */
    public InteractionResult interact(Entity target, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        EventResult answer = InteractionEvent.INTERACT_ENTITY.invoker().interact(player, target, hand);
        if (answer.isPresent()) return answer.isTrue() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        ItemStack stack = player.getItemInHand(hand);
        int count = stack.getCount();
        InteractionResult own = target.interact(player, hand);
        if (own.consumesAction()) {
            if (isCreative() && stack == player.getItemInHand(hand)) stack.setCount(Math.max(count, stack.getCount()));
            return own;
        }
        if (stack.isEmpty() || !(target instanceof LivingEntity living)) return InteractionResult.PASS;
        InteractionResult used = stack.getItem().interactLivingEntity(stack, player, living, hand);
        if (isCreative()) stack.setCount(count);
        else if (used.consumesAction() && stack.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return used.consumesAction() ? used : InteractionResult.PASS;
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
