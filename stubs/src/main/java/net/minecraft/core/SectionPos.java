// Stand-in for Minecraft's SectionPos: block-to-section coordinate maths (16 blocks a section).
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int c) { return c >> 4; }
    public static int blockToSectionCoord(double c) { return (int) Math.floor(c) >> 4; }
}
