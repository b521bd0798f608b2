/*
 * Wrapper around a NeoForge DeferredHolder for a block entity type. It caches nothing: each call
 * to get asks the holder again, so it resolves only once a type under that id is registered.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs.registration.impl;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;

/** A block entity type looked up lazily through its registry holder. */
public class BlockEntityTypeRegistryObject<BE extends BlockEntity> {
    private final DeferredHolder<BlockEntityType<?>, BlockEntityType<BE>> holder;

    public BlockEntityTypeRegistryObject(DeferredHolder<BlockEntityType<?>, BlockEntityType<BE>> holder) {
        this.holder = holder;
    }

    public BlockEntityType<BE> get() {
        return holder.get();
    }
}
