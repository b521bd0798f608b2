// Stand-in for Tensura's HipokuteGrass: a crop-like plant that grows through ages.
package io.github.manasmods.tensura.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class HipokuteGrass extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public HipokuteGrass(BlockBehaviour.Properties properties) { super(properties); }

    public int getMaxAge() { return 3; }
    public int getAge(BlockState state) { return state.getValue(AGE); }
}
