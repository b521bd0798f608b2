// Stand-in for Minecraft's FluidState: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type; private final int amount; private final boolean falling;
    public FluidState(Fluid type, int amount, boolean falling) { this.type = type; this.amount = amount; this.falling = falling; }
    public Fluid getType() { return type; }
    int amount() { return amount; }
    public int getAmount() { return type.getAmount(this); }
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return type.isSame(level.getFluidState(pos.above()).getType()) ? 1f : getOwnHeight(); }
    public float getOwnHeight() { return getAmount() / 9f; }
    public boolean isSource() { return type.isSource(this); }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(Fluid f) { return type == f; }
    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
    public Holder<Fluid> holder() { return BuiltInRegistries.FLUID.wrapAsHolder(type); }
    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }
    /**
     * Compares by fluid, amount and falling, while Minecraft's fluid states are shared instances
     * compared by identity.
     */
    public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.amount == amount && f.falling == falling; }
    public int hashCode() { return type.hashCode() * 31 + amount * 2 + (falling ? 1 : 0); }
}
