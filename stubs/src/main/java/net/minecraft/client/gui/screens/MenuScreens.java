// Stand-in for Minecraft's MenuScreens: the screen factory bound to each menu type, and opening a menu's screen.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    /**
     * Only the merchant menu type gets a screen in this stub, while Minecraft binds a screen to
     * every vanilla menu type.
     */
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    static { register(MenuType.MERCHANT, net.minecraft.client.gui.screens.inventory.MerchantScreen::new); }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /** What the client does with the server's open-screen packet: rebuilds the menu from the written data and opens its screen. */
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft mc, int id, Component title, RegistryFriendlyByteBuf data) {
        ScreenConstructor<T, ?> constructor = getConstructor(type);
        // An unbound menu type prints a line to standard output in this stub, where Minecraft logs
        // a warning.
        if (constructor == null) System.out.println("No screen bound to menu type " + net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(type));
        else constructor.fromPacket(title, type, mc, id, data);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        default void fromPacket(Component title, MenuType<T> type, Minecraft mc, int id, RegistryFriendlyByteBuf data) {
            U screen = create(type.create(id, mc.player.getInventory(), data), mc.player.getInventory(), title);
            mc.player.containerMenu = screen.getMenu();
            mc.setScreen(screen);
        }
    }
}
