/*
 * Loads the black hole lens shader through the mod event bus: register adds a listener, and when
 * RegisterShadersEvent fires, registerShaders builds the shader from the event's resource provider
 * with position-texture vertices and hands it to a callback that stores it in lensShader. If
 * reading the shader throws IOException, the error is logged and lensShader is left unchanged.
 */
package com.github.ixrotro.trnightmare.client.blackhole.shaders;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.slf4j.Logger;

import java.io.IOException;

/** The black hole's lens shader, loaded when the mod bus fires RegisterShadersEvent. */
public final class VoidBlackHoleInternalShaders {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Null until the first successful load; replaced by the callback each time the event registers
     * the shader.
     */
    private static ShaderInstance lensShader;

    private VoidBlackHoleInternalShaders() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(VoidBlackHoleInternalShaders::registerShaders);
    }

    private static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "void_black_hole_lens"),
                    DefaultVertexFormat.POSITION_TEX), shader -> lensShader = shader);
        } catch (IOException exception) {
            LOGGER.error("Could not register the black hole lens shader", exception);
        }
    }
}
