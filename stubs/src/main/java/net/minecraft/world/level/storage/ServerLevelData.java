// Stand-in for Minecraft's ServerLevelData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public interface ServerLevelData extends LevelData {
    String getLevelName();
    GameType getGameType();
    default boolean isInitialized() { return true; }
    default int getClearWeatherTime() { return 0; }
    default void setClearWeatherTime(int t) {}
    default int getRainTime() { return 0; }
    default void setRainTime(int t) {}
    default int getThunderTime() { return 0; }
    default void setThunderTime(int t) {}
    default void setThundering(boolean v) {}
}
