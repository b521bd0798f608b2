package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An Alchemic Flame: a fire block that survives anywhere, ignores neighbour updates and
 * placement logic, and removes itself on a random tick once it is no longer tracked in
 * {@link FlameFireData}.
 */
public class AlchemicFlameBlock extends BaseFireBlock {
    public static final MapCodec<AlchemicFlameBlock> CODEC = simpleCodec(AlchemicFlameBlock::new);

    public AlchemicFlameBlock(BlockBehaviour.Properties properties) {
        // The second argument is the contact fire damage; 1.0F matches vanilla fire.
        super(properties, 1.0F);
    }

    public AlchemicFlameBlock() {
        // randomTicks is what makes randomTick below run at all; without it an untracked flame
        // would never clear itself. noLootTable makes breaking it drop nothing.
        this(BlockBehaviour.Properties.ofFullCopy(Blocks.FIRE).noLootTable().randomTicks());
    }

    @Override
    protected MapCodec<? extends BaseFireBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean canBurn(final BlockState state) {
        return true;
    }

    @Override
    protected boolean canSurvive(final BlockState state, final LevelReader level, final BlockPos pos) {
        //survives without any supporting block
        return true;
    }

    @Override
    protected BlockState updateShape(final BlockState state, final Direction facing, final BlockState facingState,
                                     final LevelAccessor level, final BlockPos currentPos, final BlockPos facingPos) {
        //neighbour changes never alter or remove the flame
        return state;
    }

    @Override
    protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean isMoving) {
        //no vanilla placement behaviour
    }

    @Override
    protected void randomTick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
        //a flame with no tracked record left is cleared
        if (!FlameFireData.get(level).tracked(pos)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
}
