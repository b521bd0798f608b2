// Stand-in for Tensura's BattlewillManualItem: a manual teaching the battlewill art stored in its SKILL component.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * createForBattlewill stores the skill's registry id in the SKILL component; getSkill resolves it
 * again, giving null without one.
 */
public class BattlewillManualItem extends Item {
    public BattlewillManualItem(Item.Properties properties) { super(properties); }

    public static ItemStack createForBattlewill(ManasSkill magic) {
        ItemStack stack = new ItemStack(TensuraMaterialItems.BATTLEWILL_MANUAL.get());
        stack.set(TensuraDataComponents.SKILL.get(), magic.getRegistryName());
        return stack;
    }

    public @Nullable ManasSkill getSkill(ItemStack stack) {
        ResourceLocation id = stack.get(TensuraDataComponents.SKILL.get());
        return id == null ? null : SkillAPI.getSkillRegistry().get(id);
    }
}
