/*
 * Item whose custom data carries a remembered EP, health and spiritual health. The tooltip shows
 * these three values, and static helpers identify the item and read its EP, with missing data
 * reading as zero.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class HeroicMemoryItem extends Item {
    public HeroicMemoryItem(Properties properties) { super(properties); }

    @Override
    public void appendHoverText(ItemStack itemStack, TooltipContext tooltipContext, List<net.minecraft.network.chat.Component> tooltip, net.minecraft.world.item.TooltipFlag tooltipFlag) {
        // Stacks without custom data get no extra lines; stacks whose data lacks some of the keys
        // show 0 for those values.
        if (!ItemStackDataCompat.hasCustomData(itemStack)) return;
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(itemStack);
        tooltip.add(Component.translatable("tensura.main_menu.existence_points", tag.getDouble("MemoryEP")).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tensura.main_menu.health", tag.getDouble("MemoryHP")).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tensura.main_menu.spiritual_health", tag.getDouble("MemorySHP")).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Accepts null: a null or empty stack, or any other item, returns false.
     */
    public static boolean isMemory(ItemStack stack) { return stack != null && !stack.isEmpty() && stack.getItem() instanceof HeroicMemoryItem; }

    public static double readEp(ItemStack stack) {
        if (!ItemStackDataCompat.hasCustomData(stack)) return 0.0;
        return ItemStackDataCompat.copyOrEmptyTag(stack).getDouble("MemoryEP");
    }
}
