// Stand-in for Minecraft's BaseFireBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    protected final float fireDamage;
    public BaseFireBlock(BlockBehaviour.Properties properties, float fireDamage) { super(properties); this.fireDamage = fireDamage; }
    protected BaseFireBlock(BlockBehaviour.Properties properties) { this(properties, 1f); }
    protected abstract MapCodec<? extends BaseFireBlock> codec();
    protected abstract boolean canBurn(BlockState state);
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return below.is(Blocks.SOUL_SAND) || below.is(Blocks.SOUL_SOIL) ? Blocks.SOUL_FIRE.defaultBlockState() : Blocks.FIRE.defaultBlockState();
    }
    /** A body in the fire is set alight for 8 seconds (unless fire-immune) and hurt by in_fire. */
    @Override protected void entityInside(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
        if (!entity.fireImmune()) entity.igniteForSeconds(8);
        entity.hurt(level.damageSources().inFire(), fireDamage);
    }
    /**
     * Checks only for air and ignores dir, where the game also needs the fire to survive there or
     * a portal to form.
     */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction dir) { return level.getBlockState(pos).isAir(); }
}
