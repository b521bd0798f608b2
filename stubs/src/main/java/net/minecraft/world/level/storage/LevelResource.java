// Stand-in for Minecraft's LevelResource: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource("."), GENERATED_DIR = new LevelResource("generated"), PLAYER_DATA_DIR = new LevelResource("playerdata"), DATAPACK_DIR = new LevelResource("datapacks");
    private final String id;
    private LevelResource(String id) { this.id = id; }
    public String getId() { return id; }
    public String toString() { return "/" + id; }
}
