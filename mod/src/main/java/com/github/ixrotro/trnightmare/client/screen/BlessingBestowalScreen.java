package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.BlessingBestowalMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Astraea's blessing bestowal: a row a blessing; clicking one bestows it on the target. */
public class BlessingBestowalScreen extends AbstractMenuListScreen<BlessingBestowalMenu> {
    public BlessingBestowalScreen(BlessingBestowalMenu menu, Inventory inventory, Component title) {
        // The menu opens with an empty title, so the screen is titled with the ability's name.
        super(menu, inventory, menu.getAbility().getName());
    }

    @Override
    protected List<Component> rows() {
        return names(menu.getSkills());
    }
}
