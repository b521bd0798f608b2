package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.SpellBookMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The spell book: a row a spell; clicking one makes it the amplified spell. */
public class SpellBookScreen extends AbstractMenuListScreen<SpellBookMenu> {
    public SpellBookScreen(SpellBookMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return names(menu.getSkills());
    }
}
