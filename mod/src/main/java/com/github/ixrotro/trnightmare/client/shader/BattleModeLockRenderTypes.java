/*
 * Builds one translucent position-colour render type for the battle-mode lock indicator. It is
 * backed by a core shader that is loaded only when the mod bus fires the shader registration
 * event, so register must be given the mod event bus. The loaded instance is kept in a static
 * field. The shader state shard reads that field through a supplier, which lets the render type be
 * built at class load before the shader exists. If loading fails, the error is logged and the
 * field stays null.
 */
package com.github.ixrotro.trnightmare.client.shader;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.slf4j.Logger;

/**
 * Extending RenderType gives access to its protected create factory and the state shard constants
 * used below.
 */
public final class BattleModeLockRenderTypes extends RenderType {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Null until the registration callback in registerShaders stores the loaded instance.
     */
    private static ShaderInstance battleModeLockShader;

    private static final RenderStateShard.ShaderStateShard BATTLE_MODE_LOCK_SHADER =
            new RenderStateShard.ShaderStateShard(BattleModeLockRenderTypes::shaderInstance);

    /**
     * Quads with a 256-byte buffer and translucent blending, but no upload sorting. The indicator
     * writes colour only, never depth, and uses the less-or-equal depth test with polygon offset
     * so it can sit on coplanar surfaces without flickering.
     */
    private static final RenderType LOCK_INDICATOR = create(
            "battle_mode_lock_indicator",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            256,
            true,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(BATTLE_MODE_LOCK_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .setLayeringState(POLYGON_OFFSET_LAYERING)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(true));

    private BattleModeLockRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
        super(name, format, mode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(BattleModeLockRenderTypes::registerShaders);
    }

    public static RenderType lockIndicator() {
        return LOCK_INDICATOR;
    }

    private static ShaderInstance shaderInstance() {
        return battleModeLockShader;
    }

    /**
     * Building the ShaderInstance reads the shader definition through the event's resource
     * provider, which can throw IOException. The callback stores the instance once the event
     * accepts it.
     */
    private static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("trnightmare", "rendertype_battle_mode_lock"),
                            DefaultVertexFormat.POSITION_COLOR),
                    shader -> battleModeLockShader = shader);
        } catch (IOException exception) {
            // On failure battleModeLockShader stays null, and the shard's supplier then yields
            // null.
            LOGGER.error("Could not register Battle Mode lock shader", exception);
        }
    }
}
