/*
 * Registers the mod's menu types in Forge's menu registry under "trnightmare". Each type is made
 * with IForgeMenuType.create from a menu constructor reference. This lets the server send an extra
 * data buffer when the menu opens, and the client rebuilds the menu from that buffer. register
 * must be called with the mod event bus before the registry event fires.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.menu.ElyonMenu;
import com.github.ixrotro.trnightmare.menu.LagunaGiveMenu;
import com.github.ixrotro.trnightmare.menu.LagunaSelfMenu;
import com.github.ixrotro.trnightmare.menu.LuciferMenu1;
import com.github.ixrotro.trnightmare.menu.LuciferMenu2;
import com.github.ixrotro.trnightmare.menu.Nodens2Menu;
import com.github.ixrotro.trnightmare.menu.NodensMenu;
import com.github.ixrotro.trnightmare.menu.OddLagunaGiveMenu;
import com.github.ixrotro.trnightmare.menu.OddLagunaSelfMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NightmareMenuTypes {

    public static void register(IEventBus modEventBus) {
        registry.register(modEventBus);
    }

    /**
     * Must stay above the RegistryObject fields and the static block, because static initializers
     * run in textual order and would otherwise call register on null.
     */
    private static final DeferredRegister<MenuType<?>> registry = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "trnightmare");

    public static final RegistryObject<MenuType<LuciferMenu1>> LUCIFER1 = registry.register("lucifer1", () -> IForgeMenuType.create(LuciferMenu1::new));

    public static final RegistryObject<MenuType<LuciferMenu2>> LUCIFER2 = registry.register("lucifer2", () -> IForgeMenuType.create(LuciferMenu2::new));

    public static final RegistryObject<MenuType<ElyonMenu>> ELYON = registry.register("elyon", () -> IForgeMenuType.create(ElyonMenu::new));

    public static final RegistryObject<MenuType<NodensMenu>> NODENS = registry.register("nodens", () -> IForgeMenuType.create(NodensMenu::new));

    public static final RegistryObject<MenuType<Nodens2Menu>> NODENS2 = registry.register("nodens2", () -> IForgeMenuType.create(Nodens2Menu::new));

    public static final RegistryObject<MenuType<LagunaGiveMenu>> LAGUNA_GIVE = registry.register("laguna_give", () -> IForgeMenuType.create(LagunaGiveMenu::new));

    public static final RegistryObject<MenuType<LagunaSelfMenu>> LAGUNA_SELF = registry.register("laguna_self", () -> IForgeMenuType.create(LagunaSelfMenu::new));

    /**
     * Left unassigned here; as a blank final it must receive exactly one value, which the static
     * block below provides.
     */
    public static final RegistryObject<MenuType<OddLagunaGiveMenu>> ODD_LAGUNA_GIVE;

    public static final RegistryObject<MenuType<OddLagunaSelfMenu>> ODD_LAGUNA_SELF = registry.register("odd_laguna_self", () -> IForgeMenuType.create(OddLagunaSelfMenu::new));

    // Registered after odd_laguna_self
    static {
        // That order holds only while this block stays below the ODD_LAGUNA_SELF field, since Java
        // runs static blocks and field initializers together in source order.
        ODD_LAGUNA_GIVE = registry.register("odd_laguna_give", () -> IForgeMenuType.create(OddLagunaGiveMenu::new));
    }
}
