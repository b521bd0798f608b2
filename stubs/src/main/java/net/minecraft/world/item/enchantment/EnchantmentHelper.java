// Stand-in for Minecraft's EnchantmentHelper: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EnchantmentHelper {
    private static DataComponentType<ItemEnchantments> componentType(ItemStack stack) { return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS; }
    public static int getItemEnchantmentLevel(Holder<Enchantment> e, ItemStack stack) { return stack.getEnchantmentLevel(e); }
    /**
     * Every equipment slot is checked here; the game checks only the slots the enchantment's
     * definition lists.
     */
    public static int getEnchantmentLevel(Holder<Enchantment> e, LivingEntity entity) {
        int max = 0; for (EquipmentSlot s : EquipmentSlot.values()) max = Math.max(max, getItemEnchantmentLevel(e, entity.getItemBySlot(s))); return max;
    }
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) { return stack.getOrDefault(componentType(stack), ItemEnchantments.EMPTY); }
    public static void setEnchantments(ItemStack stack, ItemEnchantments e) { stack.set(componentType(stack), e); }
    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> f) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantmentsForCrafting(stack)); f.accept(m);
        ItemEnchantments r = m.toImmutable(); setEnchantments(stack, r); return r;
    }
    /** Whether the enchantment may join these: each pair is compatible. */
    public static boolean isEnchantmentCompatible(java.util.Collection<Holder<Enchantment>> present, Holder<Enchantment> e) {
        for (Holder<Enchantment> other : present) if (!Enchantment.areCompatible(other, e)) return false;
        return true;
    }
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (Holder<Enchantment> e : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet()) if (e.value().effects().has(effect)) return true;
        return false;
    }
    public static boolean hasTag(ItemStack stack, TagKey<Enchantment> tag) {
        for (Holder<Enchantment> e : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet()) if (e.is(tag)) return true;
        return false;
    }
    /**
     * Empty here; the game passes each enchantment's attribute modifiers for the slot.
     */
    public static void forEachModifier(ItemStack stack, EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> f) {}
    /**
     * Damage and knockback come back unchanged here; the game applies the enchantments' effects.
     */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) { return damage; }
    public static float modifyKnockback(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float knockback) { return knockback; }
    /**
     * Both do nothing here; the game runs the enchantments' post-attack effects.
     */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {}
    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source, ItemStack weapon) {}
}
