// Stand-in for Minecraft's WorldBorder: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;
    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public double getSize() { return size; }
    /**
     * Stores the new size at once; Minecraft's WorldBorder also notifies its listeners.
     */
    public void setSize(double s) { size = s; }
    public double getMinX() { return Math.max(centerX - size / 2, -2.9999984E7); }
    public double getMaxX() { return Math.min(centerX + size / 2, 2.9999984E7); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -2.9999984E7); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, 2.9999984E7); }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(ChunkPos c) { return isWithinBounds(c.getMinBlockX(), c.getMinBlockZ()) && isWithinBounds(c.getMaxBlockX(), c.getMaxBlockZ()); }
    public boolean isWithinBounds(AABB b) { return b.maxX > getMinX() && b.minX < getMaxX() && b.maxZ > getMinZ() && b.minZ < getMaxZ(); }
}
