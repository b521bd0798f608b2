// Stand-in for Minecraft's TransparentBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TransparentBlock extends Block { public TransparentBlock(BlockBehaviour.Properties properties) { super(properties); } }
