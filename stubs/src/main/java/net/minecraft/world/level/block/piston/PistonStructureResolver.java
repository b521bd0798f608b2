// Stand-in for Minecraft's PistonStructureResolver: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    private final Level level; private final BlockPos pistonPos; private final Direction pistonDirection, pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>(), toDestroy = new ArrayList<>();
    public PistonStructureResolver(Level level, BlockPos pos, Direction dir, boolean extending) { this.level = level; this.pistonPos = pos; this.pistonDirection = dir; this.pushDirection = extending ? dir : dir.getOpposite(); }
    /**
     * Lists only the block in front, always succeeds; Minecraft walks chains, caps pushes, fills
     * toDestroy.
     */
    public boolean resolve() { toPush.clear(); toDestroy.clear(); BlockPos p = pistonPos.relative(pistonDirection); if (!level.getBlockState(p).isAir()) toPush.add(p); return true; }
    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
}
