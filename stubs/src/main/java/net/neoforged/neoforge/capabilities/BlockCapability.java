// Stand-in for NeoForge's BlockCapability: a named capability whose providers are looked up by block or block entity type.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    /**
     * Each block holds one provider here, so registering a block again replaces the earlier
     * provider; NeoForge keeps a list per block and answers with the first non-null result.
     */
    final Map<Block, IBlockCapabilityProvider<T, C>> blockProviders = new HashMap<>();
    final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> blockEntityProviders = new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) { this.name = name; this.typeClass = typeClass; this.contextClass = contextClass; }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) { return new BlockCapability<>(name, typeClass, contextClass); }
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) { return create(name, typeClass, Direction.class); }

    public ResourceLocation name() { return name; }
    public Class<T> typeClass() { return typeClass; }

    /** What Level.getCapability answers: the block's provider, else the block entity type's provider, else null. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        IBlockCapabilityProvider<T, C> bp = blockProviders.get(state.getBlock());
        if (bp != null) return bp.getCapability(level, pos, state, blockEntity, context);
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return null;
        ICapabilityProvider<BlockEntity, C, T> ep = blockEntityProviders.get(blockEntity.getType());
        if (ep != null) return ep.getCapability(blockEntity, context);
        // NeoForge exposes every vanilla container as an item handler.
        if (this == (Object) Capabilities.ItemHandler.BLOCK && blockEntity instanceof net.minecraft.world.Container c) return typeClass.cast(new net.neoforged.neoforge.items.wrapper.InvWrapper(c));
        return null;
    }
}
