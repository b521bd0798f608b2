package com.github.ixrotro.trnightmare.gear;

import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;

import org.jetbrains.annotations.Nullable;

/** Per-channel recolouring of dyeable regalia pieces. */
public final class Tailoring {
    /** CustomData root-compound key for the per-channel scheme. */
    public static final String TAG = "trnightmare_tailor";
    /** Pseudo-channel backed by the vanilla {@link DataComponents#DYED_COLOR}. */
    public static final String DYE = "dye";
    /** CustomData root-compound key for the chosen choice of each style option. */
    public static final String STYLE_TAG = "trnightmare_tailor_style";
    /**
     * Channel names must be 1 to 24 lowercase letters or underscores. "dye" matches, and it goes
     * to DYED_COLOR.
     */
    private static final Pattern CHANNEL = Pattern.compile("[a-z_]{1,24}");
    /**
     * Once 12 custom channels exist, new ones are silently ignored, but existing channels can
     * still be changed.
     */
    private static final int MAX_CHANNELS = 12;

    private Tailoring() {}

    public static boolean tailorable(ItemStack stack) {
        return stack.getItem() instanceof RegaliaArmorItem armor && armor.regalia().dyeable();
    }

    /** The channel's RGB, or null when it isn't set (vanilla/native texture). */
    public static @Nullable Integer color(ItemStack stack, String channel) {
        if (DYE.equals(channel)) {
            DyedItemColor dyed = stack.get(DataComponents.DYED_COLOR);
            return dyed == null ? null : dyed.rgb();
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag sub = data.copyTag().getCompound(TAG);
        // Masks off everything above 24 bits. A missing channel gives null, not 0.
        return sub.contains(channel) ? sub.getInt(channel) & 0xFFFFFF : null;
    }

    /** Whether the stack carries any tailoring at all (incl. leather dyes). */
    public static boolean hasAny(ItemStack stack) {
        if (stack.has(DataComponents.DYED_COLOR)) return true;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // set() removes TAG once it is empty, so its presence means at least one channel is
        // stored.
        return data != null && data.copyTag().contains(TAG);
    }

    public static void set(ItemStack stack, String channel, @Nullable Integer rgb) {
        if (DYE.equals(channel)) {
            if (rgb == null) stack.remove(DataComponents.DYED_COLOR);
            else stack.set(DataComponents.DYED_COLOR, new DyedItemColor(rgb & 0xFFFFFF, true));
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> {
            CompoundTag sub = root.getCompound(TAG);
            if (rgb == null) sub.remove(channel);
            else if (sub.contains(channel) || sub.size() < MAX_CHANNELS) sub.putInt(channel, rgb & 0xFFFFFF);
            if (sub.isEmpty()) root.remove(TAG);
            else root.put(TAG, sub);
        });
    }

    /** Whether {@code channel} is a new custom channel that set() would ignore. */
    private static boolean channelsFull(ItemStack stack, String channel) {
        if (DYE.equals(channel) || color(stack, channel) != null) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getCompound(TAG).size() >= MAX_CHANNELS;
    }

    /** The chosen choice index of a style option, or null when the model's default applies. */
    public static @Nullable Integer style(ItemStack stack, String option) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag sub = data.copyTag().getCompound(STYLE_TAG);
        return sub.contains(option) ? sub.getInt(option) : null;
    }

    /**
     * Picks a choice of a style option on the regalia piece in {@code slot}; a negative choice
     * restores the default. A style change consumes nothing.
     */
    public static void applyStyle(ServerPlayer player, EquipmentSlot slot, String option, int choice) {
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return;
        if (!CHANNEL.matcher(option).matches()) return;
        ItemStack piece = player.getItemBySlot(slot);
        if (!tailorable(piece)) return;
        CustomData.update(DataComponents.CUSTOM_DATA, piece, root -> {
            CompoundTag sub = root.getCompound(STYLE_TAG);
            if (choice < 0) sub.remove(option);
            else sub.putInt(option, choice);
            if (sub.isEmpty()) root.remove(STYLE_TAG);
            else root.put(STYLE_TAG, sub);
        });
        player.level().playSound(null, player.blockPosition(), SoundEvents.SHEEP_SHEAR, SoundSource.PLAYERS, 0.8F, 1.1F);
    }

    /** Drop every recolour. */
    public static void clear(ItemStack stack) {
        stack.remove(DataComponents.DYED_COLOR);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.remove(TAG));
    }

    /** Nearest vanilla {@link DyeColor} by weighted colour distance — the dye to consume. */
    public static DyeColor nearestDye(int rgb) {
        DyeColor best = DyeColor.WHITE;
        double bestDist = Double.MAX_VALUE;
        for (DyeColor dye : DyeColor.values()) {
            int c = dye.getTextureDiffuseColor();
            double dr = ((c >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            double dg = ((c >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            double db = (c & 0xFF) - (rgb & 0xFF);
            double d = dr * dr * 0.3 + dg * dg * 0.59 + db * db * 0.11;
            if (d < bestDist) {
                bestDist = d;
                best = dye;
            }
        }
        return best;
    }

    /** Slot of a shears stack in {@code inventory}, or -1. */
    public static int findShears(Inventory inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Accepts subclasses of ShearsItem as well as vanilla shears.
            if (stack.getItem() instanceof ShearsItem || stack.is(Items.SHEARS)) return i;
        }
        return -1;
    }

    /** Slot of a dye stack matching {@code color} in {@code inventory}, or -1. */
    public static int findDye(Inventory inventory, DyeColor color) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof DyeItem dye && dye.getDyeColor() == color) return i;
        }
        return -1;
    }

    /**
     * Apply a recolour to the regalia piece in {@code slot}. Consumes one nearest-{@link DyeColor}
     * dye (unless resetting) and one shears durability — unless the player is in creative.
     * A reset clears the channel. Sends an action-bar hint when shears or dye are missing.
     */
    public static void apply(ServerPlayer player, EquipmentSlot slot, String channel, int rgb, boolean reset) {
        // Only humanoid armor slots can be tailored, and only with a well-formed channel name.
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return;
        if (!CHANNEL.matcher(channel).matches()) return;
        ItemStack piece = player.getItemBySlot(slot);
        if (!tailorable(piece)) return;
        if (!reset && channelsFull(piece, channel)) return;

        Inventory inventory = player.getInventory();
        // Creative players skip both the shears and the dye requirement.
        boolean free = player.getAbilities().instabuild;
        int shears = free ? -1 : findShears(inventory);
        if (!free && shears < 0) {
            player.displayClientMessage(Component.translatable("trnightmare.tailor.need_shears"), true);
            return;
        }
        // A reset needs shears but no dye.
        if (!reset) {
            DyeColor dye = nearestDye(rgb);
            int dyeSlot = free ? -1 : findDye(inventory, dye);
            if (!free && dyeSlot < 0) {
                player.displayClientMessage(Component.translatable("trnightmare.tailor.need_dye",
                        Component.translatable("color.minecraft." + dye.getName())), true);
                return;
            }
            // Items are consumed only after every check passes, so a missing shears or dye costs
            // nothing.
            if (!free) inventory.getItem(dyeSlot).shrink(1);
        }
        if (!free) inventory.getItem(shears).hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        set(piece, channel, reset ? null : rgb);
        // A null player means every nearby player hears the sound, including this one.
        player.level().playSound(null, player.blockPosition(),
                reset ? SoundEvents.SHEEP_SHEAR : SoundEvents.DYE_USE, SoundSource.PLAYERS, 0.8F, 1.1F);
    }
}
