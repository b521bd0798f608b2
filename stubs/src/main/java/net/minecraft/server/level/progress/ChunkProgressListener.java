// Stand-in for Minecraft's ChunkProgressListener: hears about chunk loading progress (nothing to show here).
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
    default void start() {}
    default void stop() {}
}
