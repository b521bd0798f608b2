// Stand-in for Minecraft's EnchantmentTags: the Enchantment tags this mod checks.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class EnchantmentTags {
    public static final TagKey<net.minecraft.world.item.enchantment.Enchantment> CURSE = create("curse");
    private static TagKey<net.minecraft.world.item.enchantment.Enchantment> create(String id) { return TagKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id)); }
}
