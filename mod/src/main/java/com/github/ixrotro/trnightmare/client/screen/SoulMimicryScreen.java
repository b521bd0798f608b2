package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.TenebrosumMimicryMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Tenebrosum's soul mimicry: a row a subordinate's ultimate skill; clicking one makes it the skill to mimic. */
public class SoulMimicryScreen extends AbstractMenuListScreen<TenebrosumMimicryMenu> {
    public SoulMimicryScreen(TenebrosumMimicryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return names(menu.getTargets());
    }
}
