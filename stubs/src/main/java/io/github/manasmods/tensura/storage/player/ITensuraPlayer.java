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
    boolean hasSchematic(net.minecraft.world.item.Item item);
    void unlockSchematic(net.minecraft.world.item.Item item);
    double getReputation(net.minecraft.world.entity.EntityType<?> type);
    void setReputation(net.minecraft.world.entity.EntityType<?> type, double reputation);
}
