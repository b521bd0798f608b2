package com.github.ixrotro.trnightmare.client.shader;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.bus.api.IEventBus;

/**
 * Buffers for boss statues: the wrapped entity model is drawn in a weathered stone grey. Every
 * vertex colour is converted to luminance and tinted towards stone, and the light is dimmed a
 * little, so any entity model looks carved. No custom shader is needed; {@link #register} is a
 * hook for the client setup and currently adds nothing.
 */
public final class StatueRenderTypes {
    private StatueRenderTypes() {}

    /** Stone tint (r, g, b) multiplied into the luminance. */
    private static final float STONE_R = 0.78F, STONE_G = 0.76F, STONE_B = 0.72F;

    public static void register(IEventBus modBus) {
        // No shaders to register: the stone look is a vertex tint.
    }

    /** Wraps {@code buffers} so everything drawn through it is stone coloured. */
    public static MultiBufferSource stone(MultiBufferSource buffers, int packedLight) {
        return type -> new Stone(buffers.getBuffer(type));
    }

    private record Stone(VertexConsumer inner) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Rec. 601 luminance, lifted slightly so dark models stay readable as stone.
            float lum = Math.min(1.0F, (0.299F * r + 0.587F * g + 0.114F * b) / 255.0F * 0.6F + 0.4F);
            inner.setColor((int) (lum * STONE_R * 255), (int) (lum * STONE_G * 255), (int) (lum * STONE_B * 255), a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Slightly darker than the scene light, like matte stone.
            inner.setUv2((int) (u * 0.9F), (int) (v * 0.9F));
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }
    }
}
