/*
 * Converts chat components to and from JSON strings, using the given player's registry access so
 * registry-backed parts of a component can be resolved.
 */
package com.github.ixrotro.trnightmare.ability.manas;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * JSON conversion of {@link Component}s using the player's registry access.
 */
public final class ManasComponentJson {

    private ManasComponentJson() {}

    public static Component fromJson(Player player, String json) {
        return Component.Serializer.fromJson(json, player.registryAccess());
    }

    public static String toJson(Player player, Component component) {
        return Component.Serializer.toJson(component, player.registryAccess());
    }
}
