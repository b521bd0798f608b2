package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.PazuzuCrystallizeMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Pazuzu's skill crystallizing: a row a skill; clicking one turns it into a skill crystal. */
public class PazuzuCrystallizeScreen extends AbstractMenuListScreen<PazuzuCrystallizeMenu> {
    public PazuzuCrystallizeScreen(PazuzuCrystallizeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return names(menu.getSkills());
    }
}
