// Stand-in for Minecraft's BrushableBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * newBlockEntity is inherited and gives null, where the game's block makes a brushable block
 * entity.
 */
public class BrushableBlock extends BaseEntityBlock {
    public static final IntegerProperty DUSTED = BlockStateProperties.AGE_3;
    private final java.util.function.Supplier<Block> turnsInto;
    private net.minecraft.sounds.SoundEvent brushSound, completedSound;
    public BrushableBlock(java.util.function.Supplier<Block> turnsInto, BlockBehaviour.Properties properties) { super(properties); this.turnsInto = turnsInto; }
    public BrushableBlock(Block turnsInto, net.minecraft.sounds.SoundEvent brushSound, net.minecraft.sounds.SoundEvent completedSound, BlockBehaviour.Properties properties) { this(() -> turnsInto, properties); this.brushSound = brushSound; this.completedSound = completedSound; }
    public Block getTurnsInto() { return turnsInto.get(); }
    public net.minecraft.sounds.SoundEvent getBrushCompletedSound() { return completedSound; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(DUSTED); }
}
