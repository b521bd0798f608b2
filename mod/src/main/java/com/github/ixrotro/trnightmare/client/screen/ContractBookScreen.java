package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.ContractBookMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The contract book: a row a contract file; clicking one stores the deal and gives its book. */
public class ContractBookScreen extends AbstractMenuListScreen<ContractBookMenu> {
    public ContractBookScreen(ContractBookMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return menu.getContractNames().stream().<Component>map(Component::literal).toList();
    }
}
