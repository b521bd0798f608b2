/*
 * Builds one creative-inventory tab, labelled trnightmare.nightmare_weapons_tab, whose overridden
 * method returns a new stack of NightmareTools.NODENS_SCYTHE as its icon.
 */
package com.github.ixrotro.trnightmare.registry.main;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;

import org.jetbrains.annotations.NotNull;

public class NightmareTabs {

    /**
     * Empty: the tab is created when this class initialises, not through the bus.
     */
    public static void register(IEventBus modEventBus) {}

    public static final CreativeModeTab NIGHTMARE_WEAPONS_TAB = new CreativeModeTab("trnightmare.nightmare_weapons_tab") {

        @Override
        public @NotNull ItemStack m_6976_() {
            return new ItemStack(NightmareTools.NODENS_SCYTHE.get());
        }
    };
}
