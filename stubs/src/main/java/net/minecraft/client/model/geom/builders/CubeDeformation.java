// Stand-in for Minecraft's CubeDeformation: how much a cube grows.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0f);
    final float growX, growY, growZ;
    public CubeDeformation(float grow) { this(grow, grow, grow); }
    public CubeDeformation(float x, float y, float z) { growX = x; growY = y; growZ = z; }
    public CubeDeformation extend(float f) { return new CubeDeformation(growX + f, growY + f, growZ + f); }
    public CubeDeformation extend(float x, float y, float z) { return new CubeDeformation(growX + x, growY + y, growZ + z); }
}
