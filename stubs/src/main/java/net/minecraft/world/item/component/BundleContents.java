// Stand-in for Minecraft's BundleContents: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    private final List<ItemStack> items;
    public BundleContents(List<ItemStack> items) { this.items = items; }
    public Iterable<ItemStack> items() { return items; }
    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }
    public static class Mutable {
        private final List<ItemStack> items;
        public Mutable(BundleContents c) { items = new ArrayList<>(c.items); }
        /**
         * Returns the stored stack uncopied; vanilla returns a copy and lowers the bundle's
         * tracked weight.
         */
        public ItemStack removeOne() { return items.isEmpty() ? null : items.remove(0); }
        public BundleContents toImmutable() { return new BundleContents(List.copyOf(items)); }
    }
}
