// Stand-in for Tensura's TensuraCreativeTabs: the creative tabs, registered with the mod bus.
package io.github.manasmods.tensura.registry.item.misc;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class TensuraCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create("tensura", Registries.CREATIVE_MODE_TAB);
    /**
     * The tab is built with only a title, so it has no icon and lists no items, while Tensura's
     * own mob drops tab shows its mob drop items.
     */
    public static final RegistrySupplier<CreativeModeTab> MOB_DROPS = REGISTRY.register("mob_drops",
            () -> CreativeModeTab.builder().title(Component.translatable("itemGroup.tensura.mob_drops")).build());

    private TensuraCreativeTabs() {}
}
