package com.github.ixrotro.trnightmare.emc.pe.gameObjs.blocks;

import com.github.ixrotro.trnightmare.emc.pe.gameObjs.registration.impl.BlockEntityTypeRegistryObject;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.Nullable;

/** Base of the condenser blocks; each names the block entity type it holds. */
public abstract class AlchemicalChest extends Block {

    public AlchemicalChest(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    public abstract BlockEntityTypeRegistryObject<? extends BlockEntity> getType();
}
