/*
 * Keeps a single blueprint key in the stack's custom data. The static `of` and `key` methods write
 * and read it, and `use` and `getName` branch on whether that key is empty. On the server, `use`
 * unlocks the key with a "std:" prefix and spends one scroll.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.feature.nation.NationBuilds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * A scroll holding one locked standard nation blueprint (stack data key
 * {@value #TAG_KEY}, e.g. "igloo"). Found in village / igloo loot (BlueprintScrollLoot). Using
 * it unlocks blueprint "std:&lt;key&gt;" for the user's nation and consumes the scroll.
 */
public class BlueprintScrollItem extends Item {
    public static final String TAG_KEY = "trnightmare_blueprint";

    public BlueprintScrollItem(Item.Properties properties) {
        super(properties.stacksTo(16).rarity(Rarity.UNCOMMON));
    }

    /** A scroll for the standard blueprint {@code key}. */
    public static ItemStack of(Item item, String key) {
        ItemStack stack = new ItemStack(item);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(TAG_KEY, key));
        return stack;
    }

    /** The blueprint key on the stack, or "" for a blank scroll. */
    public static String key(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack with no custom data, or custom data without this entry, reads as "", which the
        // callers treat as a blank scroll.
        return data == null ? "" : data.copyTag().getString(TAG_KEY);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        String key = key(stack);
        // A blank scroll does nothing and passes, so other use handling is not blocked.
        if (key.isEmpty()) return InteractionResultHolder.pass(stack);
        // Only a server player reaches unlock. When unlock returns false, or on the client, the
        // scroll is kept and control falls through to the last return.
        if (player instanceof ServerPlayer sp && NationBuilds.unlock(sp, "std:" + key)) {
            // Players in creative (instabuild) mode keep the scroll even after a successful
            // unlock.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            return InteractionResultHolder.consume(stack);
        }
        // On the client, sidedSuccess reports success. On the server it reports consume without
        // shrinking the stack.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public Component getName(ItemStack stack) {
        String key = key(stack);
        if (key.isEmpty()) return super.getName(stack);
        // For key "igloo" the name is the named template filled with the translation of
        // trnightmare.nation.standard.igloo.
        return Component.translatable("item.trnightmare.blueprint_scroll.named",
                Component.translatable("trnightmare.nation.standard." + key));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.blueprint_scroll.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
