/*
 * Gives the Carcosa dimension its own sky and fog colour. register() hooks two listeners: one on
 * the mod bus adds an Effects instance under the trnightmare:carcosa id, and one on the game bus
 * recolours fog whenever the client level is Carcosa. Effects draws the sky through VFXHelper and
 * returns true from each override so the vanilla sky, clouds, snow and rain and rain ticking are
 * skipped.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Client registration for the Carcosa dimension skies.
 */
public final class CarcosaSkyClient {
    private static final ResourceLocation EFFECTS_ID = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "carcosa");

    /**
     * Register this behavior to the mod bus (dimension special effects) and game bus (fog).
     */
    public static void register(IEventBus modBus, IEventBus gameBus) {
        modBus.addListener(CarcosaSkyClient::registerEffects);
        gameBus.addListener(CarcosaSkyClient::onComputeFogColor);
    }

    private CarcosaSkyClient() {
    }

    private static void registerEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(EFFECTS_ID, new Effects());
    }

    /**
     * Tint the fog yellow while in Carcosa.
     */
    private static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!NightmareDimensions.isCarcosa(net.minecraft.client.Minecraft.getInstance().level))
            return;
        int rgb = 0x00F7C768; // Carcosa's yellow
        // Each channel is one byte of the packed RGB value, scaled to the 0–1 range the event
        // expects.
        event.setRed(((rgb >> 16) & 0xFF) / 255f);
        event.setGreen(((rgb >> 8) & 0xFF) / 255f);
        event.setBlue((rgb & 0xFF) / 255f);
    }

    /**
     * Overworld effects with a custom sky; clouds, snow, rain and rain ticking are suppressed.
     */
    private static final class Effects extends DimensionSpecialEffects.OverworldEffects {
        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix,
                                 Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
            // The given view matrix is pushed and applied so the sky is drawn with it; the pop at
            // the end restores the previous model-view state.
            Matrix4fStack modelView = RenderSystem.getModelViewStack();
            modelView.pushMatrix();
            modelView.set(modelViewMatrix);
            RenderSystem.applyModelViewMatrix();
            // Fog is turned off while the sky is drawn, and setupFog restores it before the pop.
            FogRenderer.setupNoFog();
            // Sky radius in blocks is the render distance in chunks × 16 + 48, but never under
            // 128. For example, 12 chunks give 240.
            double size = Math.max(128, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 + 48);
            VFXHelper.Layers layers = new VFXHelper.Layers();
            VFXHelper.Firing.carcosaSky(layers, null, size, ticks + partialTick, !KingInYellowClient.sunsAreFalling());
            MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
            // An identity matrix is passed because the model-view stack already holds the camera
            // transform.
            layers.emit(buffers, new Matrix4f());
            VFXHelper.Layers.endBatch(buffers);
            setupFog.run();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            return true;
        }

        @Override
        public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX,
                                    double camY, double camZ, Matrix4f modelViewMatrix,
                                    Matrix4f projectionMatrix) {
            // Returning true reports the clouds as handled, so none are drawn.
            return true;
        }

        @Override
        public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                         double camX, double camY, double camZ) {
            return true;
        }

        @Override
        public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
            return true;
        }
    }
}
