package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.ElyonMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Elyon's skill creator: a row a creatable skill; clicking one teaches it. */
public class ElyonScreen extends AbstractMenuListScreen<ElyonMenu> {
    public ElyonScreen(ElyonMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return names(menu.getSkills());
    }
}
