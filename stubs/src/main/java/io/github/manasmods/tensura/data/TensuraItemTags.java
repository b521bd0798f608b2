// Stand-in for Tensura's TensuraItemTags: tag keys.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class TensuraItemTags {
    private static TagKey<Item> tag(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", name)); }

    public static final TagKey<Item> SPELL_CAST_WEAPONS = tag("spell_cast_weapons");
    public static final TagKey<Item> SPIRIT_FOOD = tag("spirit_food");

    private TensuraItemTags() {}
}
