/*
 * Converts chat Components to and from JSON text with the vanilla serializer, passing the given
 * player's registry access so registry-backed content can be resolved. The player only supplies
 * that context.
 */
package com.github.ixrotro.trnightmare.util;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class ManasComponentJson {
    private ManasComponentJson() {}

    public static Component fromJson(Player player, String json) {
        return Component.Serializer.fromJson(json, player.registryAccess());
    }

    public static String toJson(Player player, Component component) {
        return Component.Serializer.toJson(component, player.registryAccess());
    }
}
