// Stand-in for Minecraft's CreativeModeTab: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName; private final Supplier<ItemStack> iconGenerator; private final DisplayItemsGenerator displayItemsGenerator;
    /**
     * The builder has no method that fills tabsAfter, so it stays empty here, while NeoForge's
     * builder offers withTabsAfter.
     */
    private final List<ResourceLocation> tabsBefore, tabsAfter; private final boolean canScroll, showTitle;
    CreativeModeTab(Builder b) {
        displayName = b.displayName; iconGenerator = b.iconGenerator; displayItemsGenerator = b.displayItemsGenerator;
        tabsBefore = b.tabsBefore; tabsAfter = b.tabsAfter; canScroll = b.canScroll; showTitle = b.showTitle;
    }
    public static Builder builder() { return new Builder(); }
    public Component getDisplayName() { return displayName; }
    public List<ResourceLocation> tabsBefore() { return tabsBefore; }
    public List<ResourceLocation> tabsAfter() { return tabsAfter; }
    public boolean canScroll() { return canScroll; }
    public boolean showTitle() { return showTitle; }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}
    @FunctionalInterface public interface DisplayItemsGenerator { void accept(ItemDisplayParameters params, Output output); }
    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);
        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }
        default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void acceptAll(Collection<ItemStack> stacks, TabVisibility visibility) { stacks.forEach(s -> accept(s, visibility)); }
        default void acceptAll(Collection<ItemStack> stacks) { acceptAll(stacks, TabVisibility.PARENT_AND_SEARCH_TABS); }
    }
    public static class Builder {
        private Component displayName = Component.empty(); private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};
        private final List<ResourceLocation> tabsBefore = new ArrayList<>(), tabsAfter = new ArrayList<>(); private boolean canScroll = true, showTitle = true;
        public Builder title(Component c) { displayName = c; return this; }
        public Builder icon(Supplier<ItemStack> icon) { iconGenerator = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator g) { displayItemsGenerator = g; return this; }
        public Builder withTabsBefore(ResourceLocation... ids) { tabsBefore.addAll(List.of(ids)); return this; }
        @SafeVarargs public final Builder withTabsBefore(net.minecraft.resources.ResourceKey<CreativeModeTab>... keys) { for (var k : keys) tabsBefore.add(k.location()); return this; }
        /**
         * The texture is ignored here, while Minecraft's builder keeps it as the tab's background.
         */
        public Builder backgroundTexture(ResourceLocation r) { return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
