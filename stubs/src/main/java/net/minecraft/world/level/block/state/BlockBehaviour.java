// Stand-in for Minecraft's BlockBehaviour: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance, friction, speedFactor, jumpFactor;
    protected final SoundType soundType;

    public BlockBehaviour(Properties p) {
        properties = p; hasCollision = p.hasCollision; explosionResistance = p.explosionResistance;
        friction = p.friction; speedFactor = p.speedFactor; jumpFactor = p.jumpFactor; soundType = p.soundType;
    }
    public Properties properties() { return properties; }
    public float getExplosionResistance() { return explosionResistance; }
    public float getFriction() { return friction; }
    public abstract Block asBlock();
    // Decoding makes a block with default properties; nothing is written when encoding.
    public static <B extends Block> com.mojang.serialization.MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return new com.mojang.serialization.MapCodec<>() {
            public <T> com.mojang.serialization.DataResult<B> decode(com.mojang.serialization.DynamicOps<T> ops, Map<String, T> map) { return com.mojang.serialization.DataResult.success(factory.apply(Properties.of())); }
            public <T> void encode(B value, com.mojang.serialization.DynamicOps<T> ops, Map<String, T> map) {}
        };
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.block(); }
    /**
     * Walkability follows only the collision flag; Minecraft checks for a full collision cube on
     * land and air paths, and for water on water paths.
     */
    protected boolean isPathfindable(BlockState state, net.minecraft.world.level.pathfinder.PathComputationType type) { return !hasCollision; }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return hasCollision ? state.getShape(level, pos) : Shapes.empty(); }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    /**
     * Uses the occlusion flag alone; Minecraft lets skylight through when the shape is not a full
     * cube and there is no fluid.
     */
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return !properties.canOcclude; }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {}
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }
    protected boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION; }
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}
    /**
     * Ignores the context; Minecraft also refuses when the held item is this block's own item.
     */
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) { return properties.replaceable; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    /**
     * Ignores the player and tool and computes 1 / destroy time / 30, so time 1.5 gives about
     * 0.022 per tick, time 0 is clamped to 0.01 and gives about 3.3, and negative times give 0.
     * Minecraft multiplies by the player's dig speed, divides by 100 without the right tool, and
     * returns 0 only for -1.
     */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) { float s = state.getDestroySpeed(level, pos); return s < 0 ? 0 : 1f / Math.max(s, 0.01f) / 30f; }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected PushReaction getPistonPushReaction(BlockState state) { return properties.pushReaction; }

    public static class Properties {
        MapColor mapColor = MapColor.NONE; boolean hasCollision = true; SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0; float explosionResistance, destroyTime, friction = 0.6f, speedFactor = 1f, jumpFactor = 1f;
        boolean requiresCorrectToolForDrops, isRandomlyTicking, canOcclude = true, isAir, ignitedByLava, liquid, replaceable, noLootTable, dynamicShape, forceSolidOn, forceSolidOff;
        PushReaction pushReaction = PushReaction.NORMAL;
        public float destroyTimeValue() { return destroyTime; }
        public boolean noLootTableValue() { return noLootTable; }
        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour b) { Properties o = b.properties, p = new Properties();
            p.mapColor = o.mapColor; p.hasCollision = o.hasCollision; p.soundType = o.soundType; p.lightEmission = o.lightEmission; p.explosionResistance = o.explosionResistance;
            p.destroyTime = o.destroyTime; p.friction = o.friction; p.speedFactor = o.speedFactor; p.jumpFactor = o.jumpFactor; p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.isRandomlyTicking = o.isRandomlyTicking; p.canOcclude = o.canOcclude; p.isAir = o.isAir; p.ignitedByLava = o.ignitedByLava; p.liquid = o.liquid; p.replaceable = o.replaceable;
            p.noLootTable = o.noLootTable; p.dynamicShape = o.dynamicShape; p.pushReaction = o.pushReaction; return p; }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        /**
         * Drops the dye's colour and sets NONE, where Minecraft uses the dye's map colour.
         */
        public Properties mapColor(net.minecraft.world.item.DyeColor c) { mapColor = MapColor.NONE; return this; }
        /**
         * Ignores the function, so the map colour stays unchanged; Minecraft stores it and asks it
         * per state.
         */
        public Properties mapColor(Function<BlockState, MapColor> f) { return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0f, resist); return this; }
        public Properties strength(float v) { return strength(v, v); }
        public Properties instabreak() { return strength(0f); }
        public Properties destroyTime(float v) { destroyTime = v; return this; }
        public Properties explosionResistance(float v) { explosionResistance = Math.max(0f, v); return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties randomTicks() { isRandomlyTicking = true; return this; }
        public Properties friction(float v) { friction = v; return this; }
        public Properties speedFactor(float v) { speedFactor = v; return this; }
        public Properties jumpFactor(float v) { jumpFactor = v; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties ignitedByLava() { ignitedByLava = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties dynamicShape() { dynamicShape = true; return this; }
        public Properties forceSolidOn() { forceSolidOn = true; return this; }
        public Properties forceSolidOff() { forceSolidOff = true; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> predicate) { this.isValidSpawn = predicate; return this; }
        StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> isValidSpawn = (state, level, pos, type) -> true;
        /**
         * This and the next two ignore the predicate that Minecraft would store and consult; the
         * state methods below answer from flags and shapes instead.
         */
        public Properties isRedstoneConductor(StatePredicate p) { return this; }
        public Properties isSuffocating(StatePredicate p) { return this; }
        public Properties isViewBlocking(StatePredicate p) { return this; }
    }

    @FunctionalInterface public interface StatePredicate { boolean test(BlockState state, BlockGetter level, BlockPos pos); }

    public abstract static class BlockStateBase {
        protected final Block owner;
        protected final Map<Property<?>, Comparable<?>> values;
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }
        protected abstract BlockState asState();
        public Block getBlock() { return owner; }
        public net.minecraft.core.Holder<Block> getBlockHolder() { return owner.builtInRegistryHolder(); }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
        public boolean isAir() { return owner.properties.isAir; }
        public Collection<Property<?>> getProperties() { return owner.getStateDefinition().getProperties(); }
        public Map<Property<?>, Comparable<?>> getValues() { return values; }
        public boolean hasProperty(Property<?> p) { return getProperties().contains(p); }
        /**
         * An absent property gives its default value; Minecraft throws IllegalArgumentException
         * instead.
         */
        @SuppressWarnings("unchecked") public <T extends Comparable<T>> T getValue(Property<T> p) { Comparable<?> v = values.get(p); return v != null ? (T) v : p.defaultValue(); }
        @SuppressWarnings("unchecked") public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> p) { return Optional.ofNullable((T) values.get(p)); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public boolean liquid() { return owner.properties.liquid; }
        public boolean isSolid() { return owner.properties.forceSolidOn || !owner.properties.forceSolidOff && hasCollision() && !isAir(); }
        boolean hasCollision() { return owner.hasCollision && !owner.properties.liquid; }
        public boolean blocksMotion() { return !isAir() && hasCollision() && !owner.properties.replaceable; }
        public boolean canOcclude() { return owner.properties.canOcclude; }
        public boolean canBeReplaced() { return owner.properties.replaceable || isAir(); }
        public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.canBeReplaced(asState(), ctx) || isAir(); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }
        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
        public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) { return !requiresCorrectToolForDrops() || player.getMainHandItem().isCorrectToolForDrops(asState()); }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        public int getLightEmission(BlockGetter level, BlockPos pos) { return getLightEmission(); }
        public SoundType getSoundType() { return owner.soundType; }
        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return owner.soundType; }
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor; }
        public PushReaction getPistonPushReaction() { return owner.getPistonPushReaction(asState()); }
        public boolean ignitedByLava() { return owner.properties.ignitedByLava; }
        public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) { return ignitedByLava(); }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return isAir() ? Shapes.empty() : owner.getShape(asState(), level, pos, ctx); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return isAir() ? Shapes.empty() : owner.getCollisionShape(asState(), level, pos, ctx); }
        /**
         * True only when the block returns the very object Shapes.block() returns, so an equal
         * cube built another way is not full; Minecraft compares shape contents.
         */
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return !isAir() && hasCollision() && owner.getCollisionShape(asState(), level, pos, CollisionContext.empty()) == Shapes.block(); }
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos); }
        /**
         * Every face counts as sturdy exactly when the whole collision shape is a full cube;
         * Minecraft tests the face's shape against a support type.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction dir) { return isCollisionShapeFullBlock(level, pos); }
        /**
         * Also requires occlusion through isSolidRender; Minecraft's default asks only for a full
         * collision cube.
         */
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return isSolidRender(level, pos); }
        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return blocksMotion() && isCollisionShapeFullBlock(level, pos); }
        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(asState(), level, pos); }
        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }
        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.onPlace(asState(), level, pos, old, moving); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moving) { owner.onRemove(asState(), level, pos, newState, moving); }
        public BlockState updateShape(Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return owner.updateShape(asState(), dir, neighbor, level, pos, neighborPos); }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit); }
        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) { return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit); }
        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }
        public BlockState rotate(Rotation r) { return owner.rotate(asState(), r); }
        public BlockState mirror(Mirror m) { return owner.mirror(asState(), m); }
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
            return owner instanceof net.minecraft.world.level.block.EntityBlock eb ? eb.getTicker(level, asState(), type) : null;
        }
        /**
         * Empty here; Minecraft forwards to the block, which can, for example, drop experience.
         */
        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) {}
        public int getExpDrop(LevelAccessor level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) { return 0; }
        public ItemStack getCloneItemStack(net.minecraft.world.phys.HitResult hit, LevelReader level, BlockPos pos, Player player) { return new ItemStack(owner); }
        public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A value);
    }
}
