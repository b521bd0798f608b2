package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.HandlerMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Handler's skill optimization: a click on a listed skill upgrades it (the menu checks and applies
 * it).
 */
public class HandlerScreen extends AbstractMenuListScreen<HandlerMenu> {
    public HandlerScreen(HandlerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return names(menu.getSkills());
    }
}
