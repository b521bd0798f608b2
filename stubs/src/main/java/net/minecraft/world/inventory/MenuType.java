// Stand-in for Minecraft's MenuType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public class MenuType<T extends AbstractContainerMenu> {
    /**
     * Unlike Minecraft, which registers every vanilla menu type, these four chest types are never
     * put in the menu registry; only MERCHANT below is.
     */
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>((id, inv) -> ChestMenu.oneRow(id, inv), FeatureFlags.VANILLA_SET);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((id, inv) -> ChestMenu.threeRows(id, inv), FeatureFlags.VANILLA_SET);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x5, id, inv, 5), FeatureFlags.VANILLA_SET);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>((id, inv) -> ChestMenu.sixRows(id, inv), FeatureFlags.VANILLA_SET);
    public static final MenuType<MerchantMenu> MERCHANT = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.MENU, "merchant",
            new MenuType<>((id, inv) -> new MerchantMenu(id, inv, new net.minecraft.world.entity.npc.ClientSideMerchant(inv.player)), FeatureFlags.VANILLA_SET));
    private final MenuSupplier<T> constructor; private final FeatureFlagSet requiredFeatures;
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) { this.constructor = constructor; this.requiredFeatures = requiredFeatures; }
    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }
    /** The client's side of an opened menu: a buffer-reading factory gets the extra data the server wrote. */
    public T create(int containerId, Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf data) {
        return constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> f ? f.create(containerId, inventory, data) : create(containerId, inventory);
    }
    public FeatureFlagSet requiredFeatures() { return requiredFeatures; }
    @FunctionalInterface public interface MenuSupplier<T extends AbstractContainerMenu> { T create(int containerId, Inventory inventory); }
}
