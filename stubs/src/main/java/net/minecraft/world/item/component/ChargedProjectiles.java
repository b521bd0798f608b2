// Stand-in for Minecraft's ChargedProjectiles: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    private final List<ItemStack> items;
    private ChargedProjectiles(List<ItemStack> items) { this.items = items; }
    public static ChargedProjectiles of(ItemStack s) { return new ChargedProjectiles(List.of(s.copy())); }
    public static ChargedProjectiles of(List<ItemStack> l) { return new ChargedProjectiles(l.stream().map(ItemStack::copy).toList()); }
    public List<ItemStack> getItems() { return items.stream().map(ItemStack::copy).toList(); }
    public boolean isEmpty() { return items.isEmpty(); }
}
