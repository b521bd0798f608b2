// Stand-in for Tensura's TensuraEnchantments: the enchantment keys (enchantments are data in this game version).
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

public final class TensuraEnchantments {
    public static final ResourceKey<Enchantment> TSUKUMOGAMI = key("tsukumogami");
    public static final ResourceKey<Enchantment> HOLY_WEAPON = key("holy_weapon");
    public static final ResourceKey<Enchantment> SOUL_EATER = key("soul_eater");
    public static final ResourceKey<Enchantment> BREATHING_SUPPORT = key("breathing_support");
    public static final ResourceKey<Enchantment> MAGIC_WEAPON = key("magic_weapon");

    private static ResourceKey<Enchantment> key(String name) { return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", name)); }

    private TensuraEnchantments() {}
}
