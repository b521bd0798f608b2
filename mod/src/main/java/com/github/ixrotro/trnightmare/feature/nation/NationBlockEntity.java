/*
 * Holds a nation block's book stack and an optional colour, saves both to NBT and sends them to
 * clients. Both setters go through changed(), which marks the block dirty and, on the server only,
 * triggers a block update. That update carries getUpdatePacket's packet, built from getUpdateTag,
 * which holds the same fields saveAdditional writes. Missing keys load back as an empty book and a
 * colour of -1.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.registry.NationBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The nation block's state: the book it holds and its colour
 * (or {@code -1} when unset).
 */
public class NationBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;
    /** The colour, or {@code -1} when unset. */
    private int color = -1;

    public NationBlockEntity(BlockPos pos, BlockState state) {
        super(NationBlocks.NATION_BLOCK_ENTITY.get(), pos, state);
    }

    protected NationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack book() {
        return book;
    }

    public void setBook(ItemStack book) {
        // A null book becomes ItemStack.EMPTY, so saveAdditional's isEmpty check never meets null;
        // unlike setColor, this always notifies, even when the stack is unchanged.
        this.book = book == null ? ItemStack.EMPTY : book;
        changed();
    }

    /** The colour, or {@code -1} if unset. */
    public int color() {
        return color;
    }

    public void setColor(int color) {
        // Only a real change dirties the block and sends an update, so setting the same colour
        // again costs nothing.
        if (this.color != color) {
            this.color = color;
            changed();
        }
    }

    /** Marks the block dirty and sends the new state to clients. */
    protected void changed() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 3 combines the neighbour update with the client sync, and old and new state are
            // the same because only the entity data changed.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (!book.isEmpty()) tag.put("Book", book.save(provider));
        // Any negative colour counts as unset and is not written, so setColor(-5) reloads as -1.
        if (color >= 0) tag.putInt("Color", color);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A book tag that fails to parse loads as an empty stack instead of failing the whole
        // load.
        book = tag.contains("Book") ? ItemStack.parse(provider, tag.getCompound("Book")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        color = tag.contains("Color") ? tag.getInt("Color") : -1;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // The client receives the full saved data, book included, not a reduced view.
        return saveWithoutMetadata(provider);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
