// Stand-in for Minecraft's MobCategory: the spawn group of an entity type.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", 70, false, false), CREATURE("creature", 10, true, true), AMBIENT("ambient", 15, true, false),
    AXOLOTLS("axolotls", 5, true, false), UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false),
    WATER_CREATURE("water_creature", 5, true, false), WATER_AMBIENT("water_ambient", 20, true, false), MISC("misc", -1, true, true);
    private final String name;
    private final int max;
    private final boolean friendly, persistent;
    /**
     * Unlike Minecraft's enum, no getter exposes max or persistent, and despawn distances are
     * absent.
     */
    MobCategory(String name, int max, boolean friendly, boolean persistent) { this.name = name; this.max = max; this.friendly = friendly; this.persistent = persistent; }
    public String getName() { return name; }
    public String getSerializedName() { return name; }
    public boolean isFriendly() { return friendly; }
}
