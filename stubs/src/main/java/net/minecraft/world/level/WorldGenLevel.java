// Stand-in for Minecraft's WorldGenLevel: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
