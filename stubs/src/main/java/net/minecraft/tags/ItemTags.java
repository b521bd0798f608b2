// Stand-in for Minecraft's ItemTags: the Item tags this mod checks.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ItemTags {
    public static final TagKey<net.minecraft.world.item.Item> ARMOR_ENCHANTABLE = create("enchantable/armor");
    public static final TagKey<net.minecraft.world.item.Item> ARROWS = create("arrows");
    public static final TagKey<net.minecraft.world.item.Item> AXES = create("axes");
    public static final TagKey<net.minecraft.world.item.Item> BEDS = create("beds");
    public static final TagKey<net.minecraft.world.item.Item> BOOKSHELF_BOOKS = create("bookshelf_books");
    public static final TagKey<net.minecraft.world.item.Item> CANDLES = create("candles");
    public static final TagKey<net.minecraft.world.item.Item> DURABILITY_ENCHANTABLE = create("enchantable/durability");
    public static final TagKey<net.minecraft.world.item.Item> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.item.Item> HOES = create("hoes");
    public static final TagKey<net.minecraft.world.item.Item> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.item.Item> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.item.Item> MINING_ENCHANTABLE = create("enchantable/mining");
    public static final TagKey<net.minecraft.world.item.Item> PICKAXES = create("pickaxes");
    public static final TagKey<net.minecraft.world.item.Item> PIGLIN_LOVED = create("piglin_loved");
    public static final TagKey<net.minecraft.world.item.Item> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.item.Item> SAPLINGS = create("saplings");
    public static final TagKey<net.minecraft.world.item.Item> SHARP_WEAPON_ENCHANTABLE = create("enchantable/sharp_weapon");
    public static final TagKey<net.minecraft.world.item.Item> SHOVELS = create("shovels");
    public static final TagKey<net.minecraft.world.item.Item> STONE_CRAFTING_MATERIALS = create("stone_crafting_materials");
    public static final TagKey<net.minecraft.world.item.Item> STONE_TOOL_MATERIALS = create("stone_tool_materials");
    public static final TagKey<net.minecraft.world.item.Item> SWORDS = create("swords");
    public static final TagKey<net.minecraft.world.item.Item> WEAPON_ENCHANTABLE = create("enchantable/weapon");
    public static final TagKey<net.minecraft.world.item.Item> WOOL = create("wool");
    private static TagKey<net.minecraft.world.item.Item> create(String id) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(id)); }
}
