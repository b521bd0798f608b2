package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestUltimateEvolutionMenuPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side keybind for opening the Ultimate Evolution menu. A key press sends a
 * {@link RequestUltimateEvolutionMenuPacket} to the server. Defaults to the period key.
 */
public final class UltimateEvolutionKeybinds {

    private static final KeyMapping OPEN_MENU = new KeyMapping(
            "trnightmare.keybinding.ultimate_evolution_menu",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_PERIOD,
            "key.categories.trnightmare"
    );

    private UltimateEvolutionKeybinds() {
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MENU);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Do not send requests for a key pressed outside a playable in-game context.
        if (minecraft.player == null || minecraft.screen != null) {
            while (OPEN_MENU.consumeClick()) {
                // Drain without sending.
            }
            return;
        }

        // Unlike the other keybinds here, every queued click sends its own request, so several can
        // go out in one tick.
        while (OPEN_MENU.consumeClick()) {
            NightmareNetwork.sendToServer(new RequestUltimateEvolutionMenuPacket());
        }
    }
}
