/*
 * A plain block that stores the matter type given at construction and exposes it through
 * getMatterType and as a public final field, so it cannot change after creation.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs.blocks;

import com.github.ixrotro.trnightmare.emc.pe.gameObjs.IMatterType;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MatterBlock extends Block implements IMatterBlock {
    public final IMatterType matterType;

    public MatterBlock(BlockBehaviour.Properties props, IMatterType type) {
        super(props);
        matterType = type;
    }

    @Override
    public IMatterType getMatterType() {
        return matterType;
    }
}
