// Stand-in for Tensura's ITensuraPlayer: player-only data (analysis, presence sense, warp points).
package io.github.manasmods.tensura.storage.player;

public interface ITensuraPlayer {
    void markDirty();
    int getAnalysisMode();
    void setAnalysisMode(int mode);
    int getPresenceSenseMode();
    void setPresenceSenseMode(int mode);
    int getMaxWarpPoints();
    void setMaxWarpPoints(int value);
    void removeWarpPointOverMax(int max);
}
