// Stand-in for Minecraft's ChunkStatus: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty"), STRUCTURE_STARTS = new ChunkStatus("structure_starts"), STRUCTURE_REFERENCES = new ChunkStatus("structure_references"),
        BIOMES = new ChunkStatus("biomes"), NOISE = new ChunkStatus("noise"), SURFACE = new ChunkStatus("surface"), FEATURES = new ChunkStatus("features"), FULL = new ChunkStatus("full");
    private final String name;
    private ChunkStatus(String name) { this.name = name; }
    public String getName() { return name; }
    public String toString() { return name; }
}
