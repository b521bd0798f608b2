/*
 * Gives ImitatorScreen a different subtitle by overriding modeSubtitle, which turns the
 * translation key into a plain string each time the base screen asks for it.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.ImitatorMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * ARTIST variant of {@link ImitatorScreen}; only the mode subtitle differs.
 */
public class ArtistScreen extends ImitatorScreen {

    public ArtistScreen(ImitatorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected String modeSubtitle() {
        return Component.translatable("trnightmare.transformation.screen.mode.artist").getString();
    }
}
