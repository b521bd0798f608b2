// Stand-in for Minecraft's WorldData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage;

public interface WorldData {
    ServerLevelData overworldData();
    String getLevelName();
    default boolean isDebugWorld() { return false; }
    default boolean isHardcore() { return overworldData().isHardcore(); }
    default net.minecraft.world.Difficulty getDifficulty() { return overworldData().getDifficulty(); }
}
