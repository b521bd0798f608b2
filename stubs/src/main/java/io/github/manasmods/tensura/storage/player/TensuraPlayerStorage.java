// Stand-in for Tensura's TensuraPlayerStorage: player-only data held in plain fields.
package io.github.manasmods.tensura.storage.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class TensuraPlayerStorage implements ITensuraPlayer {
    public enum PresenceSenseMode {
        DEFAULT(0), TRAPS(1), TREASURES(2);
        private final int id;
        PresenceSenseMode(int id) { this.id = id; }
        public int getId() { return id; }
    }

    protected final Player player;
    private int analysisMode, presenceSenseMode, maxWarpPoints = 5, dirtyCount;
    private final List<BlockPos> warpPoints = new ArrayList<>();

    public TensuraPlayerStorage(Player player) { this.player = player; }

    @Override public void markDirty() { dirtyCount++; }
    @Override public int getAnalysisMode() { return analysisMode; }
    @Override public void setAnalysisMode(int mode) { analysisMode = mode; }
    @Override public int getPresenceSenseMode() { return presenceSenseMode; }
    @Override public void setPresenceSenseMode(int mode) { presenceSenseMode = mode; }
    @Override public int getMaxWarpPoints() { return maxWarpPoints; }
    @Override public void setMaxWarpPoints(int value) { maxWarpPoints = value; }
    @Override public void removeWarpPointOverMax(int max) { while (warpPoints.size() > max) warpPoints.remove(warpPoints.size() - 1); }

    private final java.util.Set<net.minecraft.world.item.Item> schematics = new java.util.HashSet<>();
    private final java.util.Map<net.minecraft.world.entity.EntityType<?>, Double> reputation = new java.util.HashMap<>();
    @Override public boolean hasSchematic(net.minecraft.world.item.Item item) { return schematics.contains(item); }
    @Override public void unlockSchematic(net.minecraft.world.item.Item item) { schematics.add(item); }
    @Override public double getReputation(net.minecraft.world.entity.EntityType<?> type) { return reputation.getOrDefault(type, 0.0); }
    @Override public void setReputation(net.minecraft.world.entity.EntityType<?> type, double value) { reputation.put(type, value); }
}
