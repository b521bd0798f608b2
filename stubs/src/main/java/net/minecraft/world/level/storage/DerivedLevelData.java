// Stand-in for Minecraft's DerivedLevelData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData; private final ServerLevelData wrapped;
    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) { this.worldData = worldData; this.wrapped = wrapped; }
    public BlockPos getSpawnPos() { return wrapped.getSpawnPos(); }
    public float getSpawnAngle() { return wrapped.getSpawnAngle(); }
    public long getGameTime() { return wrapped.getGameTime(); }
    public long getDayTime() { return wrapped.getDayTime(); }
    public boolean isThundering() { return wrapped.isThundering(); }
    public boolean isRaining() { return wrapped.isRaining(); }
    public void setRaining(boolean v) {}
    public boolean isHardcore() { return worldData.isHardcore(); }
    public Difficulty getDifficulty() { return worldData.getDifficulty(); }
    /**
     * Difficulty lock and game type come from the wrapped data here, while Minecraft reads both
     * from the world data.
     */
    public boolean isDifficultyLocked() { return wrapped.isDifficultyLocked(); }
    public String getLevelName() { return worldData.getLevelName(); }
    public GameType getGameType() { return wrapped.getGameType(); }
}
