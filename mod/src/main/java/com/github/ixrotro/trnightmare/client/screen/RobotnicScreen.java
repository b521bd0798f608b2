package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.RobotnicMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Robotnic's list of learned skills: a click on one consumes it for energy (the menu checks and
 * applies it).
 */
public class RobotnicScreen extends AbstractMenuListScreen<RobotnicMenu> {
    public RobotnicScreen(RobotnicMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected List<Component> rows() {
        return names(menu.getSkills());
    }
}
