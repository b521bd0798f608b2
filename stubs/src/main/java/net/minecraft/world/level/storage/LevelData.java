// Stand-in for Minecraft's LevelData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;

public interface LevelData {
    BlockPos getSpawnPos();
    float getSpawnAngle();
    long getGameTime();
    long getDayTime();
    boolean isThundering();
    boolean isRaining();
    void setRaining(boolean v);
    boolean isHardcore();
    Difficulty getDifficulty();
    boolean isDifficultyLocked();
    default void setGameTime(long t) {}
    default void setDayTime(long t) {}
    default void setSpawn(BlockPos pos, float angle) {}

    /**
     * Stub-only holder that starts with spawn at 0, 64, 0 and normal difficulty. It has no setter
     * for the difficulty lock, which stays false.
     */
    class Simple implements LevelData {
        private BlockPos spawnPos = new BlockPos(0, 64, 0); private float spawnAngle; private long gameTime, dayTime; private boolean raining, thundering, hardcore, difficultyLocked;
        private Difficulty difficulty = Difficulty.NORMAL;
        public BlockPos getSpawnPos() { return spawnPos; }
        public float getSpawnAngle() { return spawnAngle; }
        public void setSpawn(BlockPos pos, float angle) { spawnPos = pos.immutable(); spawnAngle = angle; }
        public long getGameTime() { return gameTime; }
        public void setGameTime(long t) { gameTime = t; }
        public long getDayTime() { return dayTime; }
        public void setDayTime(long t) { dayTime = t; }
        public boolean isThundering() { return thundering; }
        public void setThundering(boolean v) { thundering = v; }
        public boolean isRaining() { return raining; }
        public void setRaining(boolean v) { raining = v; }
        public boolean isHardcore() { return hardcore; }
        public void setHardcore(boolean v) { hardcore = v; }
        public Difficulty getDifficulty() { return difficulty; }
        public void setDifficulty(Difficulty d) { difficulty = d; }
        public boolean isDifficultyLocked() { return difficultyLocked; }
    }
}
