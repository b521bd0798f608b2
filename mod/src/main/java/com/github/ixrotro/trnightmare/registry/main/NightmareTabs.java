/*
 * Registers one creative-mode tab under the trnightmare namespace and fills it with the mod's
 * weapon and item entries. The tab is declared on a deferred register when the class loads, but it
 * only reaches the game after register is handed the mod event bus. Its icon and contents are read
 * lazily through suppliers, so the items in NightmareTools must already be registered by the time
 * the tab is built or opened.
 */
package com.github.ixrotro.trnightmare.registry.main;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NightmareTabs {
    private NightmareTabs() {}

    /**
     * Feeds the tab one stack of each item, in this fixed order, which is the order the tab shows
     * them in. params is never read, so the contents don't change with enabled features or
     * operator status.
     */
    private static void displayTabItems(CreativeModeTab.ItemDisplayParameters params, CreativeModeTab.Output out) {
        out.accept(NightmareTools.DRAGON_SEAL.get());
        out.accept(NightmareTools.DIVINE_AXE_RHITTA.get());
        out.accept(NightmareTools.GALAND_HALBERD.get());
        out.accept(NightmareTools.LOSTVAYNE_SWORD.get());
        out.accept(NightmareTools.ZELDRIS_SWORD.get());
        out.accept(NightmareTools.COURECHOUSE.get());
        out.accept(NightmareTools.DEMON_KING_SWORD.get());
        out.accept(NightmareTools.THE_WORLD_SWORD.get());
        out.accept(NightmareTools.THE_ASURA_SWORD.get());
        out.accept(NightmareTools.EXCALIBURN_SWORD.get());
        out.accept(NightmareTools.CALIBURN_SWORD.get());
        out.accept(NightmareTools.NODENS_SCYTHE.get());
        out.accept(NightmareTools.NODENS_WORLD.get());
        out.accept(NightmareTools.ARK.get());
        out.accept(NightmareTools.REINHARDT_SWORD_LOCKED.get());
        out.accept(NightmareTools.REINHARDT_SWORD_UNLOCKED.get());
        out.accept(NightmareTools.TERRABLADE.get());
        out.accept(NightmareTools.EVIL_ATTRIBUTE_STICK.get());
    }

    /**
     * Must stay declared above NIGHTMARE_WEAPONS_TAB. Static fields initialize top to bottom, so
     * otherwise the tab's registration would run against a null register.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "trnightmare");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> NIGHTMARE_WEAPONS_TAB =
            TABS.register("nightmare_weapons_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.nightmare_weapons"))
                    .icon(() -> new ItemStack(NightmareTools.NODENS_SCYTHE.get()))
                    .displayItems(NightmareTabs::displayTabItems)
                    .build());

    /**
     * Call once, during mod construction; nothing in TABS reaches the game until this attaches it
     * to the bus.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
