// Stand-in for Tensura's TensuraCreativeTabs: the creative tabs, registered with the mod bus.
package io.github.manasmods.tensura.registry.item.misc;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "tensura");
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MOB_DROPS = REGISTRY.register("mob_drops",
            () -> CreativeModeTab.builder().title(Component.translatable("itemGroup.tensura.mob_drops")).build());

    private TensuraCreativeTabs() {}
}
