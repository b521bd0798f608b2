// Stand-in for Minecraft's ChunkPos: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;

public class ChunkPos {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);
    public final int x, z;
    public ChunkPos(int x, int z) { this.x = x; this.z = z; }
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }
    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }
    public static int getX(long packed) { return (int) packed; }
    public static int getZ(long packed) { return (int) (packed >> 32); }
    public long toLong() { return asLong(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    /**
     * Offset 7 here; Minecraft's getMiddleBlockX and getMiddleBlockZ use offset 8.
     */
    public int getMiddleBlockX() { return (x << 4) + 7; }
    public int getMiddleBlockZ() { return (z << 4) + 7; }
    public int getBlockX(int o) { return (x << 4) + o; }
    public int getBlockZ(int o) { return (z << 4) + o; }
    public int getChessboardDistance(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }
    public int distanceSquared(ChunkPos o) { int dx = x - o.x, dz = z - o.z; return dx * dx + dz * dz; }
    public static Stream<ChunkPos> rangeClosed(ChunkPos c, int r) { return rangeClosed(new ChunkPos(c.x - r, c.z - r), new ChunkPos(c.x + r, c.z + r)); }
    public static Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        int x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x), z0 = Math.min(a.z, b.z), z1 = Math.max(a.z, b.z);
        Stream.Builder<ChunkPos> s = Stream.builder(); for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) s.add(new ChunkPos(x, z)); return s.build();
    }
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
    public int hashCode() { return 1664525 * x + 1013904223 ^ 1664525 * (z ^ -559038737) + 1013904223; }
    public String toString() { return "[" + x + ", " + z + "]"; }
}
