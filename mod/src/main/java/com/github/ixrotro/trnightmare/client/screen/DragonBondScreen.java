package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.DragonBondMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Dragon Bond's talk and ask requests to the selected bonded dragon, in the relationship layout
 * with its bond stat.
 */
public class DragonBondScreen extends AbstractRelationshipScreen<DragonBondMenu> {
    private static final UiPalette PALETTE = new UiPalette(
            0xFF1C0E0E, 0xFFFFC27A, 0xFFE0503C, 0xFFB07CFF, 0xFFFFF4EA,
            0xFFE2CFC4, 0xFFA08C84, 0xFF9EF0B4, 0xFFFF8A8A, 0xFFFFD27A);

    public DragonBondScreen(DragonBondMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, PALETTE, "DRAGON BOND", "Talk with your dragon", "Ask your dragon", "Dragon");
    }
}
