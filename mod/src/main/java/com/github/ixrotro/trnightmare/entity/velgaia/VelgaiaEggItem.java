package com.github.ixrotro.trnightmare.entity.velgaia;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * The Velgaia egg as an item. It is placed as a block and tended there with
 * Magicule. The tooltip shows any hatching progress carried on the stack.
 */
public class VelgaiaEggItem extends BlockItem {
    public VelgaiaEggItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The lore line is always shown.
        tooltip.add(Component.translatable("trnightmare.velgaia_egg.lore").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        int progress = VelgaiaEgg.progress(stack);
        // The percentage appears only when the stack carries progress.
        if (progress > 0) {
            // Capped at 99, like the block readout. It is computed against the current hatch
            // duration.
            int pct = Math.min(99, (int) (VelgaiaEgg.fraction(progress) * 100F));
            tooltip.add(Component.translatable("trnightmare.velgaia_egg.progress", pct).withStyle(ChatFormatting.GOLD));
        }
    }
}
