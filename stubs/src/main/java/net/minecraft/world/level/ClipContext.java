// Stand-in for Minecraft's ClipContext: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from, to; private final Block block; private final Fluid fluid; private final CollisionContext collisionContext;
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity)); }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext ctx) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = ctx; }
    public Vec3 getTo() { return to; }
    public Vec3 getFrom() { return from; }
    public Block block() { return block; }
    public Fluid fluid() { return fluid; }
    public CollisionContext collisionContext() { return collisionContext; }
    /**
     * Treats each block as a full cube; Minecraft's ClipContext gives the block's shape for the
     * chosen mode and the clip tests the ray against that shape.
     */
    public boolean hitsBlock(net.minecraft.world.level.block.state.BlockState state) { return !state.isAir() && (block == Block.OUTLINE || block == Block.VISUAL || state.blocksMotion()); }
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;
        public boolean canPick(FluidState s) {
            return switch (this) { case NONE -> false; case SOURCE_ONLY -> s.isSource(); case ANY -> !s.isEmpty(); case WATER -> s.is(net.minecraft.world.level.material.Fluids.WATER) || s.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER); };
        }
    }
}
