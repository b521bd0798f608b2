/*
 * Stores a grimoire's progress and owner in the stack's custom-data component. EP accumulates
 * through feed until it reaches the subclass's required amount, and bind writes a reader's UUID
 * and name. Every reader gets a copy of the tag through data, and every writer edits that copy and
 * stores it back as a new component, so changes only take effect through feed or bind. Display
 * methods derive their state from these values: completed drives the gold suffix and the
 * enchantment glint, and percent drives the progress suffix. The tooltip lists EP, a feed hint
 * while incomplete, the reader name and the subclass hint.
 */
package com.github.ixrotro.trnightmare.item;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Grimoire that keeps its collected EP and its bound reader in the stack's
 * custom data; it counts as completed once the EP reaches {@link #required()}.
 */
public abstract class EpGrimoireItem extends Item {

    /**
     * These are the keys inside the custom-data tag, and values already saved on existing stacks
     * are looked up under them.
     */
    private static final String TAG_EP = "ep_collected";
    private static final String TAG_READER = "reader";
    private static final String TAG_READER_NAME = "reader_name";

    protected EpGrimoireItem() {
        super(new Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC));
    }

    /** EP required to complete the grimoire. */
    public abstract double required();

    protected abstract ChatFormatting tone();

    protected abstract String hintKey();

    /**
     * Returns a copy, or a fresh empty tag when the stack has no custom data, so callers may edit
     * it freely; missing keys then read as 0 or the empty string.
     */
    private static CompoundTag data(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom == null ? new CompoundTag() : custom.copyTag();
    }

    public static double ep(ItemStack stack) {
        return data(stack).getDouble(TAG_EP);
    }

    public boolean completed(ItemStack stack) {
        return ep(stack) >= required();
    }

    /**
     * Adds EP, capped at {@link #required()}; returns the part of the
     * amount that did not fit.
     */
    public double feed(ItemStack stack, double amount) {
        CompoundTag tag = data(stack);
        double current = tag.getDouble(TAG_EP);
        // A negative amount adds nothing. Example: with required 1000, current 900 and amount 250,
        // next becomes 1000 and the method returns 250 minus 100, so 150 is left over; an amount
        // of -5 returns 0.
        double next = Math.min(required(), current + Math.max(0.0, amount));
        tag.putDouble(TAG_EP, next);
        // The value must be written back because data returned a copy, not the stack's own tag.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return Math.max(0.0, amount - (next - current));
    }

    @Nullable
    public static UUID reader(ItemStack stack) {
        CompoundTag tag = data(stack);
        return tag.hasUUID(TAG_READER) ? tag.getUUID(TAG_READER) : null;
    }

    /**
     * Returns false when no reader is bound, because equals on null is false.
     */
    public static boolean readBy(ItemStack stack, Player player) {
        return player.getUUID().equals(reader(stack));
    }

    /** Stores the player's UUID and name as the grimoire's reader. */
    public static void bind(ItemStack stack, Player player) {
        CompoundTag tag = data(stack);
        tag.putUUID(TAG_READER, player.getUUID());
        tag.putString(TAG_READER_NAME, player.getGameProfile().getName());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    protected static String readerName(ItemStack stack) {
        return data(stack).getString(TAG_READER_NAME);
    }

    protected int percent(ItemStack stack) {
        // The ratio is capped at 1 and rounded down, so 333 EP of 1000 shows 33 and overfilled
        // stacks never exceed 100.
        return (int) Math.floor(Math.min(1.0, ep(stack) / required()) * 100.0);
    }

    @Override
    public @NotNull Component getName(@NotNull ItemStack stack) {
        MutableComponent name = Component.translatable(getDescriptionId(stack)).withStyle(tone());
        if (completed(stack)) {
            return name.append(Component.literal(" ")
                    .append(Component.translatable("trnightmare.grimoire.complete")
                            .withStyle(ChatFormatting.GOLD)));
        }
        return name.append(Component.literal(" [" + percent(stack) + "%]")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(@NotNull ItemStack stack) {
        return completed(stack);
    }

    @Override
    public void appendHoverText(@NotNull ItemStack stack, TooltipContext context,
                                @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // EP and the requirement are cast to long, which drops fractions, so 999.9 of 1000 shows
        // as 999.
        tooltip.add(Component.translatable("trnightmare.grimoire.ep",
                (long) ep(stack), (long) required()).withStyle(ChatFormatting.GRAY));
        if (!completed(stack)) {
            tooltip.add(Component.translatable("trnightmare.grimoire.feed")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // An empty name means bind has not been called on this stack.
        String holder = readerName(stack);
        if (!holder.isEmpty()) {
            tooltip.add(Component.translatable("trnightmare.grimoire.read_by", holder)
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        tooltip.add(Component.translatable(hintKey()).withStyle(ChatFormatting.DARK_GRAY));
    }
}
