// Stand-in for Minecraft's Enchantment: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record Enchantment(Component description, EnchantmentDefinition definition, HolderSet<Enchantment> exclusiveSet, DataComponentMap effects) {
    public static Cost constantCost(int base) { return new Cost(base, 0); }
    public static EnchantmentDefinition definition(HolderSet<Item> supported, int weight, int maxLevel, Cost min, Cost max, int anvilCost, EquipmentSlotGroup... slots) {
        return new EnchantmentDefinition(supported, java.util.Optional.empty(), weight, maxLevel, min, max, anvilCost, List.of(slots));
    }
    public static EnchantmentDefinition definition(HolderSet<Item> supported, HolderSet<Item> primary, int weight, int maxLevel, Cost min, Cost max, int anvilCost, EquipmentSlotGroup... slots) {
        return new EnchantmentDefinition(supported, java.util.Optional.of(primary), weight, maxLevel, min, max, anvilCost, List.of(slots));
    }
    public int getMaxLevel() { return definition.maxLevel(); }
    public int getMinLevel() { return 1; }
    public int getWeight() { return definition.weight(); }
    public boolean canEnchant(ItemStack stack) { return definition.supportedItems().contains(net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem())); }
    public <T> java.util.List<T> getEffects(net.minecraft.core.component.DataComponentType<java.util.List<T>> type) { java.util.List<T> l = effects.get(type); return l != null ? l : java.util.List.of(); }
    /** Two different enchantments, neither in the other's exclusive set. */
    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        return !a.equals(b) && !a.value().exclusiveSet().contains(b) && !b.value().exclusiveSet().contains(a);
    }
    /**
     * The game also colours the name, red for curses and grey otherwise; this stub leaves it
     * uncoloured.
     */
    public static Component getFullname(Holder<Enchantment> e, int level) {
        MutableComponent c = e.value().description().copy();
        if (level != 1 || e.value().getMaxLevel() != 1) c.append(" ").append(Component.translatable("enchantment.level." + level));
        return c;
    }
    public record Cost(int base, int perLevelAboveFirst) { public int calculate(int level) { return base + perLevelAboveFirst * (level - 1); } }
    public record EnchantmentDefinition(HolderSet<Item> supportedItems, java.util.Optional<HolderSet<Item>> primaryItems, int weight, int maxLevel, Cost minCost, Cost maxCost, int anvilCost, List<EquipmentSlotGroup> slots) {}
}
