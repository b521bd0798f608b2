// Stand-in for Minecraft's TrialSpawnerBlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class TrialSpawnerBlockEntity extends BlockEntity {
    private CompoundTag data = new CompoundTag();
    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { data = tag.copy(); }
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { tag.merge(data); }
}
