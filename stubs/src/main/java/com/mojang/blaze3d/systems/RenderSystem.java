// Stand-in for Minecraft's RenderSystem: render state kept in fields, no GL calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static Supplier<ShaderInstance> shader = () -> null;
    /**
     * Fixed to whichever thread first loads this class; Minecraft records it when the render
     * thread is initialised.
     */
    private static Thread renderThread = Thread.currentThread();
    public static boolean blend, depthTest = true, cull = true, depthMask = true;
    public static int boundTexture;

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
    public static void applyModelViewMatrix() {}
    public static void setShaderColor(float r, float g, float b, float a) { SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a; }
    public static void setShader(Supplier<ShaderInstance> s) { shader = s; }
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void depthMask(boolean on) { depthMask = on; }
    /**
     * Clears nothing; defaultBlendFunc and applyModelViewMatrix likewise have no effect here.
     */
    public static void clear(int mask, boolean checkError) {}
    public static void bindTexture(int id) { boundTexture = id; }
}
