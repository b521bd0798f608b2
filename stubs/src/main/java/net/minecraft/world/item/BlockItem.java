// Stand-in for Minecraft's BlockItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Item.Properties properties) { super(properties); this.block = block; BY_BLOCK.put(block, this); }
    public Block getBlock() { return block; }
    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }
    /**
     * Unlike Minecraft, placing plays no sound, emits no game event and fires no placed-block
     * advancement trigger.
     */
    public InteractionResult place(BlockPlaceContext ctx) {
        if (!ctx.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(ctx);
        if (state == null || !ctx.getLevel().setBlock(ctx.getClickedPos(), state, 11)) return InteractionResult.FAIL;
        net.minecraft.world.level.block.entity.BlockEntity be = ctx.getLevel().getBlockEntity(ctx.getClickedPos());
        if (be != null) { be.applyComponentsFromItemStack(ctx.getItemInHand()); be.setChanged(); }
        block.setPlacedBy(ctx.getLevel(), ctx.getClickedPos(), state, ctx.getPlayer(), ctx.getItemInHand());
        ctx.getItemInHand().consume(1, ctx.getPlayer());
        return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide);
    }
    /**
     * Unlike Minecraft, only survival is checked, not whether entities obstruct the spot.
     */
    protected BlockState getPlacementState(BlockPlaceContext ctx) { BlockState s = block.getStateForPlacement(ctx); return s != null && s.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? s : null; }
    @Override public String getDescriptionId() { return block.getDescriptionId(); }
    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) { block.appendHoverText(stack, ctx, tooltip, flag); }
}
