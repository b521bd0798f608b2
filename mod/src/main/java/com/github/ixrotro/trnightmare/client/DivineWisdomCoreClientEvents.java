/*
 * Keeps the vanilla spectator menu unusable while the local player is a spectator and either
 * DivineWisdomCoreHelper reports hosting or ConceptualExistenceHelper reports host mode. Each
 * client tick closes any open menu. Presses of the number keys 1 to 9 are cancelled, the menu is
 * closed again and an action-bar message is shown. The menu is reached through a cached reflective
 * handle to SpectatorGui's private field.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.ConceptualExistenceHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.spectator.SpectatorGui;
import net.minecraft.client.gui.spectator.SpectatorMenu;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DivineWisdomCoreClientEvents {
    /**
     * Looked up once and then reused; if the lookup fails it stays null, so each later call tries
     * again.
     */
    private static Field spectatorMenuField;

    private DivineWisdomCoreClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer local = minecraft.player;
        if (!shouldBlockSpectatorMenu(local)) return;
        forceCloseSpectatorMenu(minecraft.gui.getSpectatorGui());
    }

    @SubscribeEvent
    public static void onKey(final InputEvent.Key event) {
        // Only initial key presses are checked; repeats and releases pass through.
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer local = minecraft.player;
        if (!shouldBlockSpectatorMenu(local)) return;
        int key = event.getKey();
        if (key < GLFW.GLFW_KEY_1 || key > GLFW.GLFW_KEY_9) return;
        // If the event cannot be cancelled, nothing is done: the key is not blocked and no message
        // is shown.
        if (event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
            forceCloseSpectatorMenu(minecraft.gui.getSpectatorGui());
            local.displayClientMessage(
                    Component.translatable("trnightmare.skill.divine_wisdom_core.spectator_blocked"),
                    true);
        }
    }

    private static boolean shouldBlockSpectatorMenu(final LocalPlayer local) {
        return local != null
                && local.isSpectator()
                && (DivineWisdomCoreHelper.isHosting(local) || ConceptualExistenceHelper.isHostMode(local));
    }

    private static void forceCloseSpectatorMenu(final SpectatorGui gui) {
        try {
            if (spectatorMenuField == null) {
                spectatorMenuField = SpectatorGui.class.getDeclaredField("menu");
                spectatorMenuField.setAccessible(true);
            }
            SpectatorMenu menu = (SpectatorMenu) spectatorMenuField.get(gui);
            if (menu != null) {
                menu.exit();
                // The menu is exited first, and then the field is cleared so the GUI no longer
                // holds a menu.
                spectatorMenuField.set(gui, null);
            }
        } catch (ReflectiveOperationException ignored) {
            // Field not found or inaccessible; the spectator menu is left open.
        }
    }
}
