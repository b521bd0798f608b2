/*
 * Registers three key bindings and turns their presses into packets to the server on each client
 * tick. One binding requests the cosmetics menu, and the other two trigger dragon actions, but
 * only while DragonFormState reports the form as shown. Nothing is sent while there is no player
 * or while any screen is open, and the dragon keys react only to a fresh press, not while they are
 * held.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.CosmeticActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.DragonEmotePayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public final class CosmeticKeybinds {
    public static final KeyMapping OPEN_MENU = new KeyMapping(
            "trnightmare.keybinding.cosmetics",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_K,
            "key.categories.trnightmare");

    public static final KeyMapping DRAGON_REST = new KeyMapping(
            "trnightmare.keybinding.dragon_rest",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_SEMICOLON,
            "key.categories.trnightmare");

    public static final KeyMapping DRAGON_EMOTE = new KeyMapping(
            "trnightmare.keybinding.dragon_emote",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_APOSTROPHE,
            "key.categories.trnightmare");

    /**
     * EMOTES and EMOTE_KEYS are parallel arrays read with the same index, so both must keep the
     * same length and order.
     */
    private static final int[] EMOTES = {7, 5, 4, 1, 6};
    private static final String[] EMOTE_KEYS = {"roar", "flex", "grumble", "sniff", "shake"};

    private static int nextEmote = 0;
    private static boolean restHeld = false;
    private static boolean emoteHeld = false;

    private CosmeticKeybinds() {}

    public static void registerKeyMappings(final RegisterKeyMappingsEvent event) {
        event.register(OPEN_MENU);
        event.register(DRAGON_REST);
        event.register(DRAGON_EMOTE);
    }

    public static void onClientTick(final ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean busy = minecraft.player == null || minecraft.screen != null;
        // Every queued click is consumed, but at most one packet is sent; setting busy also blocks
        // the dragon keys for the rest of this tick.
        while (OPEN_MENU.consumeClick()) {
            if (!busy) {
                NightmareNetwork.sendToServer(new CosmeticActionPacket(0, 0, 0));
                busy = true;
            }
        }
        boolean vesselShown = minecraft.player != null && DragonFormState.shown(minecraft.player);
        // Clicks are drained even when busy, so presses made while a screen is open are thrown
        // away and never acted on later.
        boolean restPressed = drain(DRAGON_REST);
        if (restPressed && !restHeld && !busy && vesselShown) {
            NightmareNetwork.sendToServer(new DragonEmotePayload(-1));
        }
        // restHeld becomes true after a press and stays true while the key is down, so more
        // presses during the hold are ignored until the key is released.
        restHeld = DRAGON_REST.isDown() && (restHeld || restPressed);

        boolean emotePressed = drain(DRAGON_EMOTE);
        if (emotePressed && !emoteHeld && !busy && vesselShown) {
            int index = nextEmote;
            // Advances with wraparound: after index 4 the next accepted press uses index 0 again.
            nextEmote = (nextEmote + 1) % EMOTES.length;
            NightmareNetwork.sendToServer(new DragonEmotePayload(EMOTES[index]));
            minecraft.player.displayClientMessage(
                    Component.translatable("trnightmare.dragon_emote." + EMOTE_KEYS[index]), true);
        }
        emoteHeld = DRAGON_EMOTE.isDown() && (emoteHeld || emotePressed);
    }

    private static boolean drain(KeyMapping key) {
        boolean pressed = false;
        while (key.consumeClick()) pressed = true;
        return pressed;
    }
}
