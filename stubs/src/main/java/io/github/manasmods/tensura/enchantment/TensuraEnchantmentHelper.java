// Stand-in for Tensura's TensuraEnchantmentHelper: looks up Tensura's enchantments and runs their after-hit effects.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public final class TensuraEnchantmentHelper {
    private TensuraEnchantmentHelper() {}

    public static Holder<Enchantment> getEnchantment(Level level, ResourceKey<Enchantment> key) {
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(key);
    }

    /** Tensura enchantments acting after damage was dealt; none is data-driven here, so nothing happens. */
    public static void doAdditionalAfterDamage(ServerLevel level, LivingEntity target, LivingEntity attacker, DamageSource source, ItemStack stack, float damage) {}
    public static void doAdditionalAfterAttack(ServerLevel level, LivingEntity target, LivingEntity attacker, DamageSource source, ItemStack stack, float damage) {}
}
