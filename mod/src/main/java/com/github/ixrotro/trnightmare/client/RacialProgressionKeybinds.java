/*
 * Registers a comma-bound in-game key and turns its presses into a server request on each client
 * tick. registerKeyMappings must run during key registration before onClientTick can see any
 * clicks. Clicks are always drained, but at most one payload goes out per tick, and none while
 * there is no player or a screen is open.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.network.play2server.RacialProgressionActionPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side key mapping for opening the Racial Progression menu.
 */
public final class RacialProgressionKeybinds {

    public static final KeyMapping OPEN_MENU = new KeyMapping(
            "trnightmare.keybinding.racial_progression",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_COMMA, // default: comma
            "key.categories.trnightmare"
    );

    private RacialProgressionKeybinds() {
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MENU);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Starts true when there is no player or a screen is open, so every click queued this tick
        // is consumed without sending.
        boolean opening = mc.player == null || mc.screen != null;
        while (OPEN_MENU.consumeClick()) {
            if (opening) continue;
            // After the first send, further clicks queued in the same tick are consumed but
            // ignored, so five queued clicks still yield one payload.
            opening = true;
            // Always the same payload: action 0 with two empty strings.
            PacketDistributor.sendToServer(new RacialProgressionActionPayload(0, "", ""));
        }
    }
}
