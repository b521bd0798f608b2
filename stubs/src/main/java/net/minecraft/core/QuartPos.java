// Stand-in for Minecraft's QuartPos: block-to-biome-cell coordinate maths (4 blocks a cell).
package net.minecraft.core;

public class QuartPos {
    public static int fromBlock(int c) { return c >> 2; }
}
