// Stand-in for Tensura's IResearcherEnchanter: enchantments a researcher skill stores for a player (kept in the player's data).
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public interface IResearcherEnchanter {
    /** Adds {@code enchantments} to the stored ones ({@code replace} clears them first). */
    static void addSelectedEnchantments(LivingEntity entity, ItemEnchantments enchantments, ManasSkill skill, boolean replace) {
        ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(replace ? ItemEnchantments.EMPTY : getSelectedEnchantments(entity, skill));
        for (var entry : enchantments.entrySet()) stored.upgrade(entry.getKey(), entry.getIntValue());
        SELECTED.put(key(entity, skill), stored.toImmutable());
    }

    static ItemEnchantments getSelectedEnchantments(LivingEntity entity, ManasSkill skill) { return SELECTED.getOrDefault(key(entity, skill), ItemEnchantments.EMPTY); }
    static ItemEnchantments getAllEnchantments(LivingEntity entity, ManasSkill source) { return getSelectedEnchantments(entity, source); }
    static void addEnchantments(LivingEntity entity, ItemEnchantments enchantments, ManasSkill target) { addSelectedEnchantments(entity, enchantments, target, false); }

    java.util.Map<String, ItemEnchantments> SELECTED = new java.util.HashMap<>();
    private static String key(LivingEntity entity, ManasSkill skill) { return entity.getUUID() + "/" + skill.getRegistryName(); }
}
