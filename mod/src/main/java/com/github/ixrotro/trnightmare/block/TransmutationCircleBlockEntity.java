/*
 * Records the UUID of whoever owns a transmutation circle and keeps it in the block's saved NBT
 * under "Owner". setOwner marks the block entity changed so the new owner gets written.
 */
package com.github.ixrotro.trnightmare.block;

import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the owner of a transmutation circle.
 */
public class TransmutationCircleBlockEntity extends BlockEntity {
    /**
     * Null until setOwner runs or a load finds a saved owner.
     */
    private @Nullable UUID owner;

    public TransmutationCircleBlockEntity(BlockPos pos, BlockState state) {
        super(NightmareBlocks.TRANSMUTATION_CIRCLE_BE.get(), pos, state);
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // An absent key clears the owner to null rather than keeping the previous value.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
