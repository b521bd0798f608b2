/*
 * Implements a book item that keeps an EP total, ritual day counters and a sleep-ready flag in its
 * custom data component, and shows its progress through the item name, the tooltip and a chat
 * message on use. addEP adds EP and clamps the total to 0..500,000. Once the total reaches the
 * cap, each server-side inventory tick runs tickRitualProgress. That method turns the level's day
 * time into whole days held and sends one message per new day for the first six days, then a
 * single rest message that sets the sleep-ready flag. Updates to an existing book copy the stored
 * tag, edit the copy and set a new CustomData back on the stack.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Ancient History Book.
 * Players collect EP to increase the book's progress.
 */
public class AncientHistoryBookItem extends Item {
    private static final String TAG_EP_COLLECTED = "ep_collected";
    private static final double EP_REQUIRED = 500_000.0D;
    /**
     * Day on which the completed book was first ticked; the presence of this key marks that the
     * ritual has started.
     */
    private static final String TAG_RITUAL_START_DAY = "ritual_start_day";
    /**
     * Last day already handled, so that no day is announced twice across ticks.
     */
    private static final String TAG_LAST_NOTIFIED_DAY = "last_notified_day";
    /**
     * Set once seven or more days have passed since the start day, and read back by isSleepReady.
     */
    private static final String TAG_SLEEP_READY = "sleep_ready";

    public AncientHistoryBookItem(ResourceLocation ignoredId) {
        super(new Properties()
                .stacksTo(1)
                .fireResistant());
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (!level.isClientSide() && entity instanceof ServerPlayer serverPlayer) {
            tickRitualProgress(stack, serverPlayer);
        }
        super.inventoryTick(stack, level, entity, slotId, isSelected);
    }

    /**
     * Creates a new Ancient History Book with 0 EP collected.
     */
    public static ItemStack create() {
        ItemStack stack = new ItemStack(TRNightmareItems.ANCIENT_HISTORY_BOOK.get());
        // Writing 0 explicitly gives the stack a custom data component, which makes getName show
        // the [0%] label instead of the default item name.
        CompoundTag tag = new CompoundTag();
        tag.putDouble(TAG_EP_COLLECTED, 0.0D);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Gets the EP collected for the given book stack.
     */
    public static double getEPCollected(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A book without custom data counts as 0 EP, and a missing key also reads as 0 because
        // getDouble defaults to zero.
        if (data == null) return 0.0D;
        return data.copyTag().getDouble(TAG_EP_COLLECTED);
    }

    /**
     * Increases the EP collected value for the given book stack.
     * Clamped between 0 and EP_REQUIRED.
     */
    public static void addEP(ItemStack stack, double amount) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data != null ? data.copyTag() : new CompoundTag();
        double current = tag.getDouble(TAG_EP_COLLECTED);
        // Clamps to 0..EP_REQUIRED: for example, 499,000 plus 5,000 stores 500,000, and a negative
        // amount larger than the current total stores 0.
        double next = Math.max(0.0D, Math.min(current + amount, EP_REQUIRED));
        tag.putDouble(TAG_EP_COLLECTED, next);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Checks if the book has been fully charged (500,000 EP).
     */
    public static boolean isCompleted(ItemStack stack) {
        // Because addEP clamps at the cap, completion is reached exactly when the stored value
        // equals 500,000.
        return getEPCollected(stack) >= EP_REQUIRED;
    }

    public static boolean isSleepReady(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBoolean(TAG_SLEEP_READY);
    }

    private static void setSleepReady(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data != null ? data.copyTag() : new CompoundTag();
        tag.putBoolean(TAG_SLEEP_READY, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Once the book is complete, counts the days it is held: a message for each of
     * the first six days, then marks it ready for sleep.
     */
    private static void tickRitualProgress(ItemStack stack, ServerPlayer player) {
        if (!isInInventory(player, stack) || !isCompleted(stack)) {
            return;
        }

        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data != null ? data.copyTag() : new CompoundTag();
        // Whole in-game days at 24,000 ticks per day; for example, a day time of 250,000 gives day
        // 10.
        long currentDay = player.level().getDayTime() / 24000L;
        // The first tick after completion only records the start day, so the day of completion
        // itself never produces a message.
        if (!tag.contains(TAG_RITUAL_START_DAY)) {
            tag.putLong(TAG_RITUAL_START_DAY, currentDay);
            tag.putLong(TAG_LAST_NOTIFIED_DAY, currentDay);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            return;
        }

        long startDay = tag.getLong(TAG_RITUAL_START_DAY);
        long lastNotifiedDay = tag.getLong(TAG_LAST_NOTIFIED_DAY);
        // Resumes from the last handled day, so days that passed without a tick are each announced
        // once on the next tick.
        long lastHandledDay = Math.max(startDay, lastNotifiedDay);

        // Example: with start day 10, last notified day 10 and current day 13, this sends memories
        // messages for days held 1, 2 and 3. A later tick on day 17 sends 4, 5 and 6, then the
        // rest message for day 7.
        while (lastHandledDay < currentDay) {
            lastHandledDay++;
            long daysHeld = lastHandledDay - startDay;
            if (daysHeld <= 6) {
                player.displayClientMessage(Component.translatable("trnightmare.item.ancient_history_book.memories", daysHeld, 6L), false);
            } else if (!tag.getBoolean(TAG_SLEEP_READY)) {
                player.displayClientMessage(Component.translatable("trnightmare.item.ancient_history_book.rest"), false);
                tag.putBoolean(TAG_SLEEP_READY, true);
            }
        }

        // Max keeps the stored day from moving backwards if the level's day time is set lower, so
        // days already announced are not repeated.
        tag.putLong(TAG_LAST_NOTIFIED_DAY, Math.max(lastNotifiedDay, currentDay));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Scans the main inventory and the offhand but not the armor slots, and accepts any stack with
     * the same item and components, not only this exact instance.
     */
    private static boolean isInInventory(ServerPlayer player, ItemStack stack) {
        for (ItemStack item : player.getInventory().items) {
            if (ItemStack.isSameItemSameComponents(item, stack)) {
                return true;
            }
        }
        for (ItemStack item : player.getInventory().offhand) {
            if (ItemStack.isSameItemSameComponents(item, stack)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    public Component getName(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            double ep = tag.getDouble(TAG_EP_COLLECTED);
            if (ep >= EP_REQUIRED) {
                return Component.literal("§6Ancient History Book §6[COMPLETE]");
            } else {
                // The int cast truncates the percentage; for example, 123,456 EP is 24.69% and
                // shows as 24%.
                int percent = (int) Math.max(0.0D, Math.min(100.0D, (ep / EP_REQUIRED) * 100.0D));
                return Component.literal("§6Ancient History Book §8[" + percent + "%]");
            }
        }
        // Stacks with no custom data keep the default item name.
        return super.getName(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (!level.isClientSide() && player instanceof ServerPlayer) {
            int percent = (int) Math.max(0.0D, Math.min(100.0D, (getEPCollected(stack) / EP_REQUIRED) * 100.0D));
            // Passing false sends the line to chat rather than the action bar.
            player.displayClientMessage(
                Component.literal("§6Ancient History Book Progress: §f" + percent + "%"),
                false
            );
        }

        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);

        double ep = getEPCollected(stack);
        // Truncated to a whole number for display; for example, 1,234.9 EP shows as 1234.
        long epInt = (long) ep;
        long epRequired = (long) EP_REQUIRED;

        tooltip.add(Component.literal("§7EP Collected: §f" + epInt + " / " + epRequired));

        if (ep >= EP_REQUIRED) {
            tooltip.add(Component.literal("§6[COMPLETE]").withStyle(ChatFormatting.GOLD));
        } else {
            int percent = (int) Math.max(0.0D, Math.min(100.0D, (ep / EP_REQUIRED) * 100.0D));
            tooltip.add(Component.literal("§7Progress: " + percent + "%"));
        }

        tooltip.add(Component.literal("§8Raise it to 500,000 EP to reveal its history."));
    }
}
