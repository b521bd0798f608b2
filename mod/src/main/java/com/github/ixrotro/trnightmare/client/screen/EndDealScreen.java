/*
 * Lists the menu's deals by label and shows each deal's detail lines on hover. Row i and
 * details(i) both index getDeals(), so labels and details stay paired as long as that list is
 * unchanged between calls.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.EndDealMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Ending deals: a row a deal, its details on hover; clicking one ends it. */
public class EndDealScreen extends AbstractMenuListScreen<EndDealMenu> {
    public EndDealScreen(EndDealMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return menu.getDeals().stream().<Component>map(deal -> Component.literal(menu.getDealLabel(deal))).toList();
    }

    @Override
    protected List<Component> details(int index) {
        // index comes from rowAt, so it always lies within the shown rows.
        return menu.getDealDetailLines(menu.getDeals().get(index));
    }
}
