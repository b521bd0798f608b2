// Stand-in for Minecraft's ItemEnchantments: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>(), true);
    final Object2IntOpenHashMap<Holder<Enchantment>> enchantments; final boolean showInTooltip;
    ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> map, boolean showInTooltip) { this.enchantments = map; this.showInTooltip = showInTooltip; }
    public int getLevel(Holder<Enchantment> e) { return enchantments.getInt(e); }
    public Set<Holder<Enchantment>> keySet() { return java.util.Collections.unmodifiableSet(enchantments.keySet()); }
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return java.util.Collections.unmodifiableSet(enchantments.object2IntEntrySet()); }
    public int size() { return enchantments.size(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }
    public ItemEnchantments withTooltip(boolean show) { return new ItemEnchantments(enchantments, show); }
    public boolean equals(Object o) { return o instanceof ItemEnchantments i && i.enchantments.equals(enchantments) && i.showInTooltip == showInTooltip; }
    /**
     * The hash leaves out the tooltip flag, which the game's includes; equal values still hash
     * alike.
     */
    public int hashCode() { return enchantments.hashCode(); }
    public String toString() { return "ItemEnchantments{" + enchantments + "}"; }
    public static class Mutable {
        private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments = new Object2IntOpenHashMap<>(); private final boolean showInTooltip;
        public Mutable(ItemEnchantments base) { enchantments.putAll(base.enchantments); showInTooltip = base.showInTooltip; }
        public void set(Holder<Enchantment> e, int level) { if (level <= 0) enchantments.removeInt(e); else enchantments.put(e, Math.min(level, 255)); }
        public void upgrade(Holder<Enchantment> e, int level) { if (level > 0) enchantments.merge(e, Math.min(level, 255), Integer::max); }
        public void removeIf(Predicate<Holder<Enchantment>> p) { enchantments.keySet().removeIf(p); }
        public int getLevel(Holder<Enchantment> e) { return enchantments.getOrDefault(e, 0); }
        public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }
        public ItemEnchantments toImmutable() { return new ItemEnchantments(new Object2IntOpenHashMap<>(enchantments), showInTooltip); }
    }
}
