// Stand-in for Minecraft's Uniform: keeps the last values set.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private final float[] values = new float[16];
    public Uniform(String name) { this.name = name; }
    public String getName() { return name; }
    public void set(float x) { values[0] = x; }
    public void set(float x, float y) { values[0] = x; values[1] = y; }
    public void set(float x, float y, float z) { values[0] = x; values[1] = y; values[2] = z; }
    public void set(float x, float y, float z, float w) { set(x, y, z); values[3] = w; }
    /**
     * Stored as a float; Minecraft keeps int values separately.
     */
    public void set(int x) { values[0] = x; }
    public void set(org.joml.Matrix4f m) { m.get(values); }
}
