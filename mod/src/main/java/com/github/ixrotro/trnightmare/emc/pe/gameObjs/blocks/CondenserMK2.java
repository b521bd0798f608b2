/*
 * Inherits everything from Condenser, and through it AlchemicalChest, and overrides only the block
 * entity type to report the MK2 condenser registration. The narrower return type is allowed
 * because Condenser declared a wildcard bound.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs.blocks;

import com.github.ixrotro.trnightmare.emc.pe.gameObjs.block_entities.CondenserMK2BlockEntity;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.registration.impl.BlockEntityTypeRegistryObject;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.registries.PEBlockEntityTypes;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.Nullable;

public class CondenserMK2 extends Condenser {

    public CondenserMK2(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    @Override
    public BlockEntityTypeRegistryObject<CondenserMK2BlockEntity> getType() {
        return PEBlockEntityTypes.CONDENSER_MK2;
    }
}
