/*
 * A block item that places a dragon egg block. Its tooltip always shows the placement hint for the
 * block's look, and adds a gold line when the stack carries a trait tag. The look is read from the
 * block once, in the constructor, and reused for every tooltip.
 */
package com.github.ixrotro.trnightmare.entity.dragon.egg;

import com.github.ixrotro.trnightmare.feature.codex.MonsterCodex;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Item for a dragon egg - shared by every type, tooltip reads from the block. */
public class DragonEggItem extends BlockItem {
    private final int look;

    public DragonEggItem(DragonEggBlock block, Properties properties) {
        super(block, properties);
        this.look = block.look();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("trnightmare.dragon_egg.hint." + MonsterCodex.typeKey(look))
                .withStyle(ChatFormatting.GRAY));
        // DragonEggs.traits returns null when the stack has no custom data or no trait key, so
        // only stacks built with a trait tag get this line.
        if (DragonEggs.traits(stack) != null) {
            tooltip.add(Component.translatable("trnightmare.dragon_egg.bred").withStyle(ChatFormatting.GOLD));
        }
    }
}
