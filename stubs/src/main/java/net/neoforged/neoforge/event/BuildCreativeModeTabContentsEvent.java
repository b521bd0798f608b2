// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final net.minecraft.world.item.CreativeModeTab tab;
    private final ResourceKey<net.minecraft.world.item.CreativeModeTab> tabKey;
    public BuildCreativeModeTabContentsEvent(net.minecraft.world.item.CreativeModeTab tab, ResourceKey<net.minecraft.world.item.CreativeModeTab> tabKey) { this.tab = tab; this.tabKey = tabKey; }
    public net.minecraft.world.item.CreativeModeTab getTab() { return tab; }
    public ResourceKey<net.minecraft.world.item.CreativeModeTab> getTabKey() { return tabKey; }
    /**
     * These lists keep a stack added twice, which NeoForge rejects.
     */
    private final List<ItemStack> parentEntries = new java.util.ArrayList<>();
    private final List<ItemStack> searchEntries = new java.util.ArrayList<>();
    public List<ItemStack> getParentEntries() { return parentEntries; }
    public List<ItemStack> getSearchEntries() { return searchEntries; }
    public void accept(ItemStack stack, net.minecraft.world.item.CreativeModeTab.TabVisibility visibility) {
    if (visibility != net.minecraft.world.item.CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) parentEntries.add(stack);
    if (visibility != net.minecraft.world.item.CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) searchEntries.add(stack);
    }
    public void accept(ItemStack stack) { accept(stack, net.minecraft.world.item.CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS); }
    public void accept(net.minecraft.world.level.ItemLike item) { accept(new ItemStack(item)); }
    public void accept(java.util.function.Supplier<? extends net.minecraft.world.level.ItemLike> item) { accept(item.get()); }
    /**
     * The visibility argument is ignored and matching stacks leave both lists; NeoForge removes
     * them only from the tabs the visibility names.
     */
    public void remove(ItemStack stack, net.minecraft.world.item.CreativeModeTab.TabVisibility visibility) {
    parentEntries.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
    searchEntries.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
    }
}
