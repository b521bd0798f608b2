// Stand-in for NeoForge's GetEnchantmentLevelEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.enchanting;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class GetEnchantmentLevelEvent extends Event {
    private final ItemStack stack;
    private final net.minecraft.world.item.enchantment.ItemEnchantments.Mutable enchantments;
    /**
     * Target and lookup are stored with no getters, unlike NeoForge, which offers getTargetEnchant
     * and holder lookups.
     */
    private final Holder<net.minecraft.world.item.enchantment.Enchantment> targetEnchant;
    private final net.minecraft.core.HolderLookup.RegistryLookup<net.minecraft.world.item.enchantment.Enchantment> lookup;
    public GetEnchantmentLevelEvent(ItemStack stack, net.minecraft.world.item.enchantment.ItemEnchantments.Mutable enchantments, Holder<net.minecraft.world.item.enchantment.Enchantment> targetEnchant, net.minecraft.core.HolderLookup.RegistryLookup<net.minecraft.world.item.enchantment.Enchantment> lookup) { this.stack = stack; this.enchantments = enchantments; this.targetEnchant = targetEnchant; this.lookup = lookup; }
    public ItemStack getStack() { return stack; }
    public net.minecraft.world.item.enchantment.ItemEnchantments.Mutable getEnchantments() { return enchantments; }
}
