/*
 * Friendship's talk and ask screen adds no behaviour of its own. It passes its own ten-colour
 * palette and four text labels to the shared relationship layout, which does all the drawing and
 * input handling.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.FriendshipMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Friendship's talk and ask requests to a nearby befriendable mob, in the relationship layout.
 */
public class FriendshipScreen extends AbstractRelationshipScreen<FriendshipMenu> {
    private static final UiPalette PALETTE = new UiPalette(
            0xFF1A1410, 0xFFFFD9A8, 0xFFFF9F6B, 0xFF8FD6A5, 0xFFFFF8EE,
            0xFFE3D5C2, 0xFFA39584, 0xFF9EF0B4, 0xFFFF9A9A, 0xFFFFD27A);

    public FriendshipScreen(FriendshipMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, PALETTE, "FRIENDSHIP", "Talk with them", "Ask them a favour", "Profile");
    }
}
