// Stand-in for Minecraft's Lighting: light setup draws nothing.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupForEntityInInventory() {}
    public static void setupFor3DItems() {}
}
