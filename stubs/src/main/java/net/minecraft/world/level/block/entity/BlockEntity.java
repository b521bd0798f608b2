// Stand-in for Minecraft's BlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private CompoundTag persistentData;
    private DataComponentMap components = DataComponentMap.EMPTY;
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this.type = type; this.worldPosition = pos.immutable(); this.blockState = state; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { blockState = state; }
    public BlockEntityType<?> getType() { return type; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }
    /**
     * Does nothing here, while in Minecraft it marks the chunk for saving and updates comparators.
     */
    public void setChanged() {}
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData"); }
    /**
     * Writes no component map, and loadWithComponents reads none, though Minecraft's save and load
     * both handle components.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) { CompoundTag t = new CompoundTag(); saveAdditional(t, registries); if (persistentData != null) t.put("NeoForgeData", persistentData.copy()); return t; }
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag t = saveWithoutMetadata(registries); ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) t.putString("id", id.toString());
        t.putInt("x", worldPosition.getX()); t.putInt("y", worldPosition.getY()); t.putInt("z", worldPosition.getZ()); return t;
    }
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
    public void removeComponentsFromTag(CompoundTag tag) {}
    protected void applyImplicitComponents(DataComponentInput input) {}
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {}
    public DataComponentMap components() { return components; }
    /** A placed stack's components: the block entity reads its own from them, and keeps the stack's changed ones. */
    public final void applyComponentsFromItemStack(net.minecraft.world.item.ItemStack stack) {
        DataComponentMap all = stack.getComponents();
        applyImplicitComponents(new DataComponentInput() {
            @Override public <T> T get(net.minecraft.core.component.DataComponentType<T> type) { return all.get(type); }
            @Override public <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T def) { return all.getOrDefault(type, def); }
        });
        // Keeps the stack's whole changed set, whereas Minecraft drops the components the block
        // entity read and keeps only added ones.
        components = stack.getComponentsPatch();
    }
    public interface DataComponentInput {
        <T> T get(net.minecraft.core.component.DataComponentType<T> type);
        <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T def);
    }
}
