package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreEgoBoostMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The host's skills for Divine Wisdom Core's Ego Boost or Skill Loan: a click on one applies the
 * menu's action to it, and a hovered row shows the menu's confirm text.
 */
public class DivineWisdomCoreEgoBoostScreen extends AbstractMenuListScreen<DivineWisdomCoreEgoBoostMenu> {
    public DivineWisdomCoreEgoBoostScreen(DivineWisdomCoreEgoBoostMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return names(menu.getSkills());
    }

    @Override
    protected List<Component> details(int index) {
        return List.of(menu.getConfirmTooltip());
    }
}
