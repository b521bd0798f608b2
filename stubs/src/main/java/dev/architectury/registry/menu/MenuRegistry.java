// Stand-in for Architectury's MenuRegistry: menu types and extended menus, handed on to the NeoForge stand-in.
package dev.architectury.registry.menu;

import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public final class MenuRegistry {
    private MenuRegistry() {}

    @FunctionalInterface
    public interface ExtendedMenuTypeFactory<T extends AbstractContainerMenu> { T create(int id, Inventory inventory, RegistryFriendlyByteBuf buf); }

    public static <T extends AbstractContainerMenu> MenuType<T> ofExtended(ExtendedMenuTypeFactory<T> factory) {
        return IMenuTypeExtension.create(factory::create);
    }

    public static void openExtendedMenu(ServerPlayer player, MenuProvider provider, Consumer<? super RegistryFriendlyByteBuf> bufWriter) {
        player.openMenu(provider, bufWriter::accept);
    }

    public static void openMenu(ServerPlayer player, MenuProvider provider) { player.openMenu(provider); }
}
