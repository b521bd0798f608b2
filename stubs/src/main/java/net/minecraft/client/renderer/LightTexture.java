// Stand-in for Minecraft's LightTexture: packing and unpacking of block/sky light.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0, FULL_SKY = 0xF00000, FULL_BLOCK = 0xF0;
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return packed >> 4 & 0xFFFF; }
    public static int sky(int packed) { return packed >> 20 & 0xFFFF; }
    public static float getBrightness(DimensionType type, int level) {
        float f = level / 15f, h = f / (4f - 3f * f);
        return type.ambientLight() + (1f - type.ambientLight()) * h;
    }
}
