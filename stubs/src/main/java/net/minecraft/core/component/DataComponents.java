// Stand-in for Minecraft's DataComponents: the item data component types this mod reads and writes.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class DataComponents {
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers");
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> BUCKET_ENTITY_DATA = register("bucket_entity_data");
    public static final DataComponentType<net.minecraft.world.item.component.BundleContents> BUNDLE_CONTENTS = register("bundle_contents");
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = register("container");
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<net.minecraft.world.item.component.DyedItemColor> DYED_COLOR = register("dyed_color");
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<net.minecraft.world.item.component.Fireworks> FIREWORKS = register("fireworks");
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = register("food");
    public static final DataComponentType<net.minecraft.world.item.JukeboxPlayable> JUKEBOX_PLAYABLE = register("jukebox_playable");
    public static final DataComponentType<net.minecraft.network.chat.Component> ITEM_NAME = register("item_name");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = register("potion_contents");
    public static final DataComponentType<net.minecraft.world.item.Rarity> RARITY = register("rarity");
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
    public static final DataComponentType<net.minecraft.world.item.armortrim.ArmorTrim> TRIM = register("trim");
    public static final DataComponentType<net.minecraft.world.item.component.Unbreakable> UNBREAKABLE = register("unbreakable");
    public static final DataComponentType<net.minecraft.world.item.component.WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content");
    public static final DataComponentType<net.minecraft.world.item.component.ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    /**
     * Types are built with no codec, so codec() gives null; Minecraft gives these types codecs for
     * saving.
     */
    private static <T> DataComponentType<T> register(String id) { return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id, DataComponentType.<T>builder().build()); }
}
