// Stand-in for Tensura's HipokuteGrass: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class HipokuteGrass extends net.minecraft.world.level.block.Block {
    public HipokuteGrass(BlockBehaviour.Properties properties) { super(properties); }
}
