package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side visuals of the nihilistic vision effect: a negative post shader, inverted fog colour and
 * short fog while the client player has the effect.
 */
public final class NihilisticVisionClient {
    private static final ResourceLocation NEGATIVE_POST = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "shaders/post/nihilistic_vision.json");
    /**
     * True only while this class has loaded the shader, so a shutdown never clears an effect it
     * did not start.
     */
    private static boolean postActive;

    private NihilisticVisionClient() {
    }

    /** Registers the fog listeners on the given bus and the tick listener on the game bus. */
    public static void register(IEventBus neoForgeBus) {
        // The fog listeners go on the bus passed in. The tick listener always goes on the game
        // bus.
        neoForgeBus.addListener(NihilisticVisionClient::onComputeFogColor);
        neoForgeBus.addListener(NihilisticVisionClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(NihilisticVisionClient::onClientTick);
    }

    private static boolean shouldInvert(Player player) {
        if (player == null) return false;
        return player.hasEffect(NightmareMobEffects.NIHILISTIC_VISION);
    }

    /**
     * Loads the negative post shader while the effect is active and shuts it down otherwise.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // With no player, the shader is shut down only if this class loaded it.
        if (player == null) {
            if (postActive) {
                mc.gameRenderer.shutdownEffect();
                postActive = false;
            }
            return;
        }

        boolean want = shouldInvert(player);
        if (want) {
            PostChain current = mc.gameRenderer.currentEffect();
            // Reload when not yet loaded or when the current effect was cleared.
            if (!postActive || current == null) {
                mc.gameRenderer.loadEffect(NEGATIVE_POST);
                postActive = true;
            }
        } else if (postActive) {
            // shutdownEffect clears whatever post effect is active, hence the postActive guard.
            mc.gameRenderer.shutdownEffect();
            postActive = false;
        }
    }

    private static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!shouldInvert(Minecraft.getInstance().player)) return;
        // Each channel is mirrored, so 0.2 becomes 0.8.
        event.setRed(1f - event.getRed());
        event.setGreen(1f - event.getGreen());
        event.setBlue(1f - event.getBlue());
    }

    /**
     * Short spherical sky and terrain fog limits the view distance while the effect is active.
     */
    private static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!shouldInvert(Minecraft.getInstance().player)) return;
        var mode = event.getMode();
        // Other fog modes are left untouched.
        if (mode != FogRenderer.FogMode.FOG_SKY && mode != FogRenderer.FogMode.FOG_TERRAIN) return;

        event.setNearPlaneDistance(0f);
        // Fog runs from the eye out to 48 blocks.
        event.setFarPlaneDistance(48f);
        event.setFogShape(FogShape.SPHERE);
        event.setCanceled(true);
    }
}
