/*
 * Skill storage screen that keeps all behaviour of SkillStorageScreen and only supplies its own
 * theme through getTheme.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.SkillStorageMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class NodensSkillStorageScreen extends SkillStorageScreen {
    /**
     * Built once and shared by every instance; besides the colours it carries the header and
     * search-hint labels.
     */
    private static final StorageTheme NODENS_THEME = new StorageTheme(-737342703, -568913896, -989264374, -268106745, -34168, 1728019080, -4115899, 868299333, -463634, -2775894, -26976, -800778461, -869265383, -1709700077, -765189072, -528338368, 857475858, 623251735, -1609036781, 656391, 445257768, 341052954, 271386900, 1148985392, "SKILL STORAGE", "", "Search archive");

    public NodensSkillStorageScreen(SkillStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * Returns the same theme object on every call.
     */
    protected StorageTheme getTheme() {
        return NODENS_THEME;
    }
}
