// Stand-in for Tensura's ApplySkillDataFunction: a loot function writing a random skill of a tag into the item's SKILL component.
package io.github.manasmods.tensura.data.template.function;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class ApplySkillDataFunction implements LootItemFunction {
    private final TagKey<ManasSkill> tag;

    public ApplySkillDataFunction(TagKey<ManasSkill> tag) { this.tag = tag; }

    public static LootItemFunction.Builder applyTag(TagKey<ManasSkill> tag) { return () -> new ApplySkillDataFunction(tag); }

    @Override public ItemStack apply(ItemStack stack, LootContext context) {
        List<ManasSkill> skills = new ArrayList<>();
        for (Holder<ManasSkill> holder : SkillAPI.getRegistry().getTagOrEmpty(tag)) skills.add(holder.value());
        if (!skills.isEmpty()) stack.set(TensuraDataComponents.SKILL.get(), skills.get(context.getRandom().nextInt(skills.size())).getRegistryName());
        return stack;
    }
}
