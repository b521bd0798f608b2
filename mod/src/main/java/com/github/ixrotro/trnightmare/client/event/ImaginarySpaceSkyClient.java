/*
 * Gives the Imaginary Space dimension its own sky, a cycling fog color, and no clouds or weather.
 * register must be called with both buses: the mod bus loads the two sky shaders and registers the
 * special-effects object, and the game bus recolors fog each frame. renderSky picks one of two
 * paths. With a shader pack active it draws a tinted shader sky; otherwise it renders the field
 * into the cache and draws a sky cube, falling back to the vanilla sky when either shader is
 * missing. The hue in both fog and sky cycles every 2400 game ticks.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.blackhole.compat.ShaderCompat;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;

public final class ImaginarySpaceSkyClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation EFFECTS_ID = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "imaginary_space");
    /**
     * 72,000 ticks is one hour at 20 ticks per second; wrapping the tick count keeps shader time
     * small enough for float precision.
     */
    private static final int TIME_WRAP_TICKS = 72_000;
    /**
     * Set by the registration callbacks below; stays null if loading failed.
     */
    private static ShaderInstance skyShader;
    private static ShaderInstance fieldShader;
    /**
     * One shared cache that renderSky refreshes from the field shader on each frame that takes the
     * non-shader-pack path.
     */
    private static final SkyFieldCache FIELD = new SkyFieldCache(1024, 512);

    private ImaginarySpaceSkyClient() {
    }

    public static void register(IEventBus modBus, IEventBus gameBus) {
        modBus.addListener(ImaginarySpaceSkyClient::registerShaders);
        modBus.addListener(ImaginarySpaceSkyClient::registerEffects);
        gameBus.addListener(ImaginarySpaceSkyClient::onComputeFogColor);
    }

    private static void registerShaders(final RegisterShadersEvent event) {
        try {
            // Both shaders use position-only vertices, and each callback stores its instance once
            // loaded.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath(
                            "trnightmare", "rendertype_imaginary_space_sky"),
                    DefaultVertexFormat.POSITION),
                    shader -> skyShader = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath(
                            "trnightmare", "rendertype_imaginary_space_field"),
                    DefaultVertexFormat.POSITION),
                    shader -> fieldShader = shader);
        } catch (IOException exception) {
            // An IOException from either shader skips whatever is not yet registered and is only
            // logged; with a shader left null, renderSky returns false and the vanilla sky is
            // drawn.
            LOGGER.error("Could not register Imaginary Space sky shader", exception);
        }
    }

    private static void registerEffects(final RegisterDimensionSpecialEffectsEvent event) {
        event.register(EFFECTS_ID, new Effects());
    }

    private static void onComputeFogColor(final ViewportEvent.ComputeFogColor event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (!NightmareDimensions.isImaginarySpace(level)) return;
        // Hue runs from 0 to 1 over 2400 ticks, so game time 1200 gives 0.5; a value of 0.05 keeps
        // the fog almost black.
        float hue = (level.getGameTime() % 2400L) / 2400.0F;
        int rgb = Mth.hsvToRgb(hue, 0.8F, 0.05F);
        // Unpacks the 0xRRGGBB int from hsvToRgb into a 0 to 1 float for each channel.
        event.setRed(((rgb >> 16) & 0xFF) / 255.0F);
        event.setGreen(((rgb >> 8) & 0xFF) / 255.0F);
        event.setBlue((rgb & 0xFF) / 255.0F);
    }

    private static final class Effects extends DimensionSpecialEffects.OverworldEffects {
        @Override
        public boolean renderSky(final ClientLevel level, final int ticks,
                final float partialTick, final Matrix4f modelViewMatrix,
                final Camera camera, final Matrix4f projectionMatrix,
                final boolean isFoggy, final Runnable setupFog) {
            // With a shader pack active the custom sky shaders are bypassed; a second tint is
            // offset by 0.1 in hue and wrapped by frac, and both colors have their alpha bits
            // masked off.
            if (ShaderCompat.shadersEnabledCached()) {
                float tintHue = (level.getGameTime() % 2400L) / 2400.0F;
                UnlimitedVoidClient.drawShaderSky(modelViewMatrix,
                        Mth.hsvToRgb(tintHue, 0.7F, 0.16F) & 0x00FFFFFF,
                        Mth.hsvToRgb(Mth.frac(tintHue + 0.1F), 0.8F, 0.03F) & 0x00FFFFFF,
                        0x00E8E0FF, 520, 41L);
                return true;
            }
            if (skyShader == null || fieldShader == null) return false;
            // For example, ticks 72005 with partial 0.5 gives (5 + 0.5) / 20 = 0.275 seconds.
            float seconds = (ticks % TIME_WRAP_TICKS + partialTick) / 20.0F;
            UnlimitedVoidClient.drawSkyCube(skyShader, FIELD.update(fieldShader, seconds),
                    modelViewMatrix, seconds);
            return true;
        }

        @Override
        public boolean renderClouds(final ClientLevel level, final int ticks,
                final float partialTick, final PoseStack poseStack,
                final double camX, final double camY, final double camZ,
                final Matrix4f modelViewMatrix, final Matrix4f projectionMatrix) {
            // Returning true tells the renderer this dimension handled its clouds, so none are
            // drawn; the weather override below works the same way.
            return true;
        }

        @Override
        public boolean renderSnowAndRain(final ClientLevel level, final int ticks,
                final float partialTick, final LightTexture lightTexture,
                final double camX, final double camY, final double camZ) {
            return true;
        }

        @Override
        public boolean tickRain(final ClientLevel level, final int ticks, final Camera camera) {
            // Returning true also skips vanilla rain ticking.
            return true;
        }
    }
}
