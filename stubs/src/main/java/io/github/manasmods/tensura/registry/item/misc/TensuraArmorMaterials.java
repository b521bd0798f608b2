// Stand-in for Tensura's TensuraArmorMaterials: the armor materials, registered with the mod bus.
package io.github.manasmods.tensura.registry.item.misc;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class TensuraArmorMaterials {
    public static final DeferredRegister<ArmorMaterial> REGISTRY = DeferredRegister.create("tensura", Registries.ARMOR_MATERIAL);

    public static final RegistrySupplier<ArmorMaterial> HIHIIROKANE = register("hihiirokane", 6, 9, 11, 6, 25, 5F);
    public static final RegistrySupplier<ArmorMaterial> MITHRIL = register("mithril", 4, 7, 9, 4, 20, 3F);
    public static final RegistrySupplier<ArmorMaterial> ADAMANTITE = register("adamantite", 5, 8, 10, 5, 20, 4F);
    public static final RegistrySupplier<ArmorMaterial> PURE_MAGISTEEL = register("pure_magisteel", 4, 7, 9, 4, 18, 3F);
    public static final RegistrySupplier<ArmorMaterial> LOW_MAGISTEEL = register("low_magisteel", 3, 6, 8, 3, 15, 2F);
    public static final RegistrySupplier<ArmorMaterial> HIGH_MAGISTEEL = register("high_magisteel", 3, 7, 8, 3, 15, 2F);
    public static final RegistrySupplier<ArmorMaterial> ORICHALCUM = register("orichalcum", 5, 8, 10, 5, 22, 4F);
    public static final RegistrySupplier<ArmorMaterial> MONSTER_LEATHER_A = register("monster_leather_a", 2, 5, 6, 2, 15, 1F);
    public static final RegistrySupplier<ArmorMaterial> MONSTER_LEATHER_B = register("monster_leather_b", 2, 4, 5, 2, 15, 0F);
    public static final RegistrySupplier<ArmorMaterial> MONSTER_LEATHER_C = register("monster_leather_c", 1, 3, 4, 1, 15, 0F);
    public static final RegistrySupplier<ArmorMaterial> SILVER = register("silver", 2, 5, 6, 2, 20, 0F);

    private static RegistrySupplier<ArmorMaterial> register(String name, int boots, int legs, int chest, int helmet, int enchantment, float toughness) {
        return REGISTRY.register(name, () -> {
            Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
            defense.put(ArmorItem.Type.BOOTS, boots);
            defense.put(ArmorItem.Type.LEGGINGS, legs);
            defense.put(ArmorItem.Type.CHESTPLATE, chest);
            defense.put(ArmorItem.Type.HELMET, helmet);
            defense.put(ArmorItem.Type.BODY, chest);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
            return new ArmorMaterial(defense, enchantment, null, () -> Ingredient.EMPTY, List.of(new ArmorMaterial.Layer(id)), toughness, 0F);
        });
    }

    private TensuraArmorMaterials() {}
}
