// Stand-in for Minecraft's FogRenderer: fog modes; fog calls draw nothing.
package net.minecraft.client.renderer;

public class FogRenderer {
    public static boolean fogEnabled = true;
    public static void setupNoFog() { fogEnabled = false; }
    public enum FogMode { FOG_SKY, FOG_TERRAIN }
}
