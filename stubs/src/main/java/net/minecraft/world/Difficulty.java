// Stand-in for Minecraft's Difficulty: the members this mod calls, plain state, no game engine.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;
    public int getId() { return ordinal(); }
    public String getKey() { return name().toLowerCase(java.util.Locale.ROOT); }
    public Component getDisplayName() { return Component.literal(getKey()); }
    public static Difficulty byId(int id) { return values()[Math.floorMod(id, 4)]; }
}
