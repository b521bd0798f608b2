// Stand-in for Minecraft's Block: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8, UPDATE_KNOWN_SHAPE = 16,
        UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64, UPDATE_NONE = 4, UPDATE_ALL = 3, UPDATE_ALL_IMMEDIATE = 11;
    /**
     * State ids here count states in the order this stub first creates them, not in the game's
     * block registration order.
     */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> ID_OF = new IdentityHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        Map<Property<?>, Comparable<?>> base = new LinkedHashMap<>();
        for (Property<?> p : builder.properties()) base.put(p, p.defaultValue());
        stateDefinition = builder.create(intern(base));
        defaultBlockState = stateDefinition.any();
    }
    private BlockState intern(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> { BlockState s = new BlockState(this, java.util.Collections.unmodifiableMap(v)); synchronized (STATE_IDS) { ID_OF.put(s, STATE_IDS.size()); STATE_IDS.add(s); } return s; });
    }
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values, Property<?> p, Comparable<?> v) {
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values); m.put(p, v); return intern(m);
    }
    public static int getId(BlockState state) { Integer id = state == null ? null : ID_OF.get(state); return id == null ? 0 : id; }
    public static Block byItem(Item item) { return item instanceof net.minecraft.world.item.BlockItem b ? b.getBlock() : Blocks.AIR; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public Block asBlock() { return this; }
    /**
     * An unregistered block gets a new holder with a null owner on every call, where the game's
     * block keeps one fixed holder.
     */
    public net.minecraft.core.Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.getResourceKey(this).flatMap(BuiltInRegistries.BLOCK::getHolder).orElseGet(() -> new net.minecraft.core.Holder.Reference<>(null, this));
    }
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }
    public final BlockState withPropertiesOf(BlockState other) {
        BlockState s = defaultBlockState();
        for (Property<?> p : other.getProperties()) if (s.hasProperty(p)) s = stateWith(s.getValues(), p, other.getValue(cast(p)));
        return s;
    }
    @SuppressWarnings({"unchecked", "rawtypes"}) private static Property cast(Property<?> p) { return p; }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }
    public float defaultDestroyTime() { return properties.destroyTimeValue(); }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        playerWillDestroy(level, pos, state, player); return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide ? 11 : 3);
    }
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {}
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {}

    /**
     * No loot table is read here: a non-air block with an item drops one of that item unless
     * noLootTable is set, where the game rolls the block's loot table.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be) {
        List<ItemStack> out = new ArrayList<>();
        Item item = state.getBlock().asItem();
        if (!state.isAir() && item != Items.AIR && !state.getBlock().properties.noLootTableValue()) out.add(new ItemStack(item));
        return out;
    }
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be, Entity entity, ItemStack tool) { return getDrops(state, level, pos, be); }
    public static void dropResources(BlockState state, Level level, BlockPos pos) { dropResources(state, level, pos, null, null, ItemStack.EMPTY); }
    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity be) { if (level instanceof Level l) dropResources(state, l, pos, be, null, ItemStack.EMPTY); }
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel sl) for (ItemStack s : getDrops(state, sl, pos, be, entity, tool)) popResource(level, pos, s);
    }
    /**
     * Spawns the item at the block's centre, without the game's random scatter or its block-drop
     * game rule check.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }
    /**
     * Visits directions in Direction.values() order, not the game's fixed west, east, north,
     * south, down, up shape-update order.
     */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState s = state;
        for (Direction d : Direction.values()) { BlockPos n = pos.relative(d); s = s.updateShape(d, level.getBlockState(n), level, pos, n); }
        return s;
    }
    public String toString() { ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this); return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}"; }
}
