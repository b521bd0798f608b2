/*
 * Registers the mod's custom menu types in a private deferred register on the menu registry under
 * trnightmare, so each one is reachable only through its public holder. Every entry is made by
 * IMenuTypeExtension.create, whose factory takes the window id, the player inventory and the byte
 * buffer sent when the menu is opened, and passes all three to that menu's constructor. The
 * suppliers run only after register(modEventBus) has attached the register and the registry event
 * fires.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.menu.AmonDupMenu;
import com.github.ixrotro.trnightmare.menu.ElyonMenu;
import com.github.ixrotro.trnightmare.menu.GiftCreationMenu;
import com.github.ixrotro.trnightmare.menu.LagunaGiveMenu;
import com.github.ixrotro.trnightmare.menu.LagunaSelfMenu;
import com.github.ixrotro.trnightmare.menu.LuciferMenu2;
import com.github.ixrotro.trnightmare.menu.LuciferMenuArroganz;
import com.github.ixrotro.trnightmare.menu.Nodens2Menu;
import com.github.ixrotro.trnightmare.menu.NodensMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@SuppressWarnings("unused")
public class NightmareMenuTypes {

    private static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, "trnightmare");

    /**
     * Although it sits above the holders, calling it first loads the class, and class loading runs
     * every field initializer, so all nine entries are queued before the register is attached.
     */
    public static void register(IEventBus modEventBus) {
        MENU_TYPES.register(modEventBus);
    }

    /**
     * The registry id arroganz_creation maps to LuciferMenuArroganz. The buffer carries whatever
     * the opening side wrote, and each constructor here is the three-argument one that receives
     * it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<LuciferMenuArroganz>> ARROGANZ_CREATION =
            MENU_TYPES.register("arroganz_creation", () -> IMenuTypeExtension.create(
                    (windowId, inv, buf) -> new LuciferMenuArroganz(windowId, inv, buf)
            ));
    public static final DeferredHolder<MenuType<?>, MenuType<GiftCreationMenu>> GIFT_CREATION =
            MENU_TYPES.register("gift_creation", () -> IMenuTypeExtension.create(
                    (windowId, inv, buf) -> new GiftCreationMenu(windowId, inv, buf)
            ));
    public static final DeferredHolder<MenuType<?>, MenuType<LuciferMenu2>> LUCIFER2 =
            MENU_TYPES.register("lucifer2", () -> IMenuTypeExtension.create(
                    (windowId, inv, buf) -> new LuciferMenu2(windowId, inv, buf)
            ));
    public static final DeferredHolder<MenuType<?>, MenuType<ElyonMenu>> ELYON =
            MENU_TYPES.register("elyon", () -> IMenuTypeExtension.create(
                    (windowId, inv, buf) -> new ElyonMenu(windowId, inv, buf)
            ));
    public static final DeferredHolder<MenuType<?>, MenuType<NodensMenu>> NODENS =
            MENU_TYPES.register("nodens", () -> IMenuTypeExtension.create(
                    (windowId, inv, buf) -> new NodensMenu(windowId, inv, buf)
            ));
    public static final DeferredHolder<MenuType<?>, MenuType<Nodens2Menu>> NODENS2 =
            MENU_TYPES.register("nodens2", () -> IMenuTypeExtension.create(
                    (windowId, inv, buf) -> new Nodens2Menu(windowId, inv, buf)
            ));
    public static final DeferredHolder<MenuType<?>, MenuType<LagunaSelfMenu>> LAGUNA_SELF =
            MENU_TYPES.register("laguna_self", () -> IMenuTypeExtension.create(
                    (windowId, inv, buf) -> new LagunaSelfMenu(windowId, inv, buf)
            ));
    public static final DeferredHolder<MenuType<?>, MenuType<LagunaGiveMenu>> LAGUNA_GIVE =
            MENU_TYPES.register("laguna_give", () -> IMenuTypeExtension.create(
                    (windowId, inv, buf) -> new LagunaGiveMenu(windowId, inv, buf)
            ));
    public static final DeferredHolder<MenuType<?>, MenuType<AmonDupMenu>> AMON_DUP_MENU =
            MENU_TYPES.register("amon_dup_menu", () -> IMenuTypeExtension.create(
                    (windowId, inv, buf) -> new AmonDupMenu(windowId, inv, buf)
            ));

}
