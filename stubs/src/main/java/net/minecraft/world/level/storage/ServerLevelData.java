// Stand-in for Minecraft's ServerLevelData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public interface ServerLevelData extends LevelData {
    String getLevelName();
    GameType getGameType();
    default void setThundering(boolean v) {}
}
