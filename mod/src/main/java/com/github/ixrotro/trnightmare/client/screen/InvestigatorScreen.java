package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.InvestigatorMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The skills an investigator menu lists (Grimoire: the target's to take, or one's own to give): a click
 * on one passes it over (the menu checks and applies it).
 */
public class InvestigatorScreen extends AbstractMenuListScreen<InvestigatorMenu> {
    public InvestigatorScreen(InvestigatorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return names(menu.getSkills());
    }
}
