// Stand-in for Tensura's TensuraEnchantments: the enchantment keys (enchantments are data in this game version), put in
// the game's enchantment registry as Tensura's data pack does when it loads.
package io.github.manasmods.tensura.enchantment;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.enchantment.Enchantment;

public final class TensuraEnchantments {
    private static final List<ResourceKey<Enchantment>> ALL = new ArrayList<>();

    public static final ResourceKey<Enchantment> TSUKUMOGAMI = key("tsukumogami");
    public static final ResourceKey<Enchantment> HOLY_WEAPON = key("holy_weapon");
    public static final ResourceKey<Enchantment> SOUL_EATER = key("soul_eater");
    public static final ResourceKey<Enchantment> BREATHING_SUPPORT = key("breathing_support");
    public static final ResourceKey<Enchantment> MAGIC_WEAPON = key("magic_weapon");

    private static ResourceKey<Enchantment> key(String name) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", name));
        ALL.add(key);
        return key;
    }

    /** Registers each enchantment with its name and one level; no item lists or effects are known here. */
    public static void register() {
        Registry<Enchantment> registry = BuiltInRegistries.<Enchantment>find(Registries.ENCHANTMENT).orElseThrow();
        for (ResourceKey<Enchantment> key : ALL) {
            Enchantment enchantment = new Enchantment(Component.translatable("enchantment.tensura." + key.location().getPath()),
                    Enchantment.definition(HolderSet.direct(), 1, 1, Enchantment.constantCost(1), Enchantment.constantCost(1), 1, EquipmentSlotGroup.ANY),
                    HolderSet.direct(), DataComponentMap.EMPTY);
            registry.register(key, enchantment, RegistrationInfo.BUILT_IN);
        }
    }

    // Enchantments named by id alone.
    static {
        for (String name : java.util.List.of(
                "dead_end_rainbow", "enervation", "engraving", "growth", "holy_coat", "inheritance_engraving", "lethargy", "restoration",
                "ruination", "sealing", "stagnation", "transcendence", "vigor", "vitality"))
            key(name);
    }

    private TensuraEnchantments() {}
}
