// Stand-in for Minecraft's ChunkProgressListenerFactory: makes a progress listener for a radius.
package net.minecraft.server.level.progress;

public interface ChunkProgressListenerFactory {
    ChunkProgressListener create(int radius);
}
