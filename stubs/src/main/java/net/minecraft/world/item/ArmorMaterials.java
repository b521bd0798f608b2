// Stand-in for Minecraft's ArmorMaterials: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = reg("leather", 1, 2, 3, 1, 15, 0f), CHAIN = reg("chainmail", 1, 4, 5, 2, 12, 0f), IRON = reg("iron", 2, 5, 6, 2, 9, 0f),
        GOLD = reg("gold", 1, 3, 5, 2, 25, 0f), DIAMOND = reg("diamond", 3, 6, 8, 3, 10, 2f), TURTLE = reg("turtle", 2, 5, 6, 2, 9, 0f), NETHERITE = reg("netherite", 3, 6, 8, 3, 15, 3f);
    /**
     * Unlike Minecraft, every material gets a null equip sound, an empty repair ingredient, zero
     * knockback resistance and body defence copied from the chestplate.
     */
    private static Holder<ArmorMaterial> reg(String name, int boots, int legs, int chest, int helmet, int ench, float toughness) {
        Map<ArmorItem.Type, Integer> m = new EnumMap<>(ArmorItem.Type.class);
        m.put(ArmorItem.Type.BOOTS, boots); m.put(ArmorItem.Type.LEGGINGS, legs); m.put(ArmorItem.Type.CHESTPLATE, chest); m.put(ArmorItem.Type.HELMET, helmet); m.put(ArmorItem.Type.BODY, chest);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.ARMOR_MATERIAL, id, new ArmorMaterial(m, ench, null, () -> Ingredient.EMPTY, List.of(new ArmorMaterial.Layer(id)), toughness, 0f));
    }
}
