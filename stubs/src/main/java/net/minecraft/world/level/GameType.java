// Stand-in for Minecraft's GameType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");
    private final int id; private final String name;
    GameType(int id, String name) { this.id = id; this.name = name; }
    public int getId() { return id; }
    public String getName() { return name; }
    public String getSerializedName() { return name; }
    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
    public boolean isCreative() { return this == CREATIVE; }
    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }
    public void updatePlayerAbilities(net.minecraft.world.entity.player.Abilities a) {
        a.instabuild = this == CREATIVE; a.mayfly = this == CREATIVE || this == SPECTATOR;
        a.invulnerable = a.mayfly; a.mayBuild = this == SURVIVAL || this == CREATIVE;
        // A spectator's flying is left as it was; Minecraft's sets it on.
        if (!a.mayfly) a.flying = false;
    }
    public static GameType byId(int id) { for (GameType t : values()) if (t.id == id) return t; return SURVIVAL; }
    public static GameType byName(String name) { for (GameType t : values()) if (t.name.equals(name)) return t; return SURVIVAL; }
}
