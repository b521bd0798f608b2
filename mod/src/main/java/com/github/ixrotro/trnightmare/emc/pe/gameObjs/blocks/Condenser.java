/*
 * Reuses all of AlchemicalChest's block behaviour and changes only the reported block entity type,
 * returning the registered condenser type. The wildcard return type lets subclasses such as
 * CondenserMK2 narrow it.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs.blocks;

import com.github.ixrotro.trnightmare.emc.pe.gameObjs.block_entities.CondenserBlockEntity;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.registration.impl.BlockEntityTypeRegistryObject;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.registries.PEBlockEntityTypes;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.Nullable;

public class Condenser extends AlchemicalChest {

    public Condenser(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    @Override
    public BlockEntityTypeRegistryObject<? extends CondenserBlockEntity> getType() {
        return PEBlockEntityTypes.CONDENSER;
    }
}
