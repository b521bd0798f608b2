// Stand-in for Minecraft's SimpleWaterloggedBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {
}
