/*
 * Implements a fire-resistant contract item limited to one per stack, whose state lives in the
 * stack's custom data as a "deal_data" compound plus a "signed" flag. createSignedContract writes
 * that pair, and use, isSignedContract and appendHoverText read it back through
 * ItemStackDataCompat.copyOrEmptyTag. On the server, using the item prints one of three things: an
 * empty-contract notice, an edit hint for unsigned data, or, for a signed contract, a chat
 * summary. showDealTerms builds that summary from the nested parties, offer, receive, conditions,
 * fine_print and expires_at entries.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class DealContractItem extends Item {

    public DealContractItem() {
        // Stack size 1 keeps every contract in its own slot, and fire resistance stops the dropped
        // item from burning.
        super(new Properties().stacksTo(1).fireResistant());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // The client pass only reports success and sends nothing, so the chat messages come from
        // the server pass alone.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }

        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
        // Whether "deal_data" is present decides between the contract view and the empty notice.
        // The "signed" flag then chooses read-only terms or the edit hint, and it is read from the
        // outer tag, not from inside deal_data.
        if (tag != null && tag.contains("deal_data")) {
            // Show contract contents
            CompoundTag contract = tag.getCompound("deal_data");
            boolean isSigned = tag.getBoolean("signed");

            if (isSigned) {
                // Signed contract: show read-only terms
                showDealTerms(player, contract);
            } else {
                // Unsigned: hint that the contract can still be edited
                player.sendSystemMessage(Component.translatable("trnightmare.contract.edit_hint")
                        .withStyle(net.minecraft.ChatFormatting.AQUA));
            }
        } else {
            player.sendSystemMessage(Component.translatable("trnightmare.contract.empty")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }

        return InteractionResultHolder.success(stack);
    }

    /**
     * Prints a framed summary of one deal to this player only. Each section is fetched with
     * getCompound, which yields an empty compound for a missing key, so an absent section skips
     * its lines or shows blank values instead of failing.
     */
    private void showDealTerms(Player player, CompoundTag contract) {
        CompoundTag parties = contract.getCompound("parties");
        CompoundTag offer = contract.getCompound("offer");
        CompoundTag receive = contract.getCompound("receive");
        CompoundTag conditions = contract.getCompound("conditions");
        CompoundTag finePrint = contract.getCompound("fine_print");

        player.sendSystemMessage(Component.literal("\u00a76\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557").withStyle(net.minecraft.ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("§6║ §lDEAL CONTRACT").withStyle(net.minecraft.ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("\u00a76\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d").withStyle(net.minecraft.ChatFormatting.GOLD));

        // Only the first 8 characters of each UUID's string form are shown, so a UUID beginning
        // 1b4e28ba-... prints as "1b4e28ba...". A party with no stored UUID gets no line at all.
        if (parties.hasUUID("offerer"))
            player.sendSystemMessage(Component.literal(" §eOfferer: §f" + parties.getUUID("offerer").toString().substring(0, 8) + "...")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
        if (parties.hasUUID("receiver"))
            player.sendSystemMessage(Component.literal(" §eReceiver: §f" + parties.getUUID("receiver").toString().substring(0, 8) + "...")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));

        // Opt-out flags missing from the compound read as false and display as No.
        if (parties.contains("opt_out")) {
            CompoundTag optOut = parties.getCompound("opt_out");
            boolean offererCanEnd = optOut.getBoolean("offerer_can_end");
            boolean receiverCanEnd = optOut.getBoolean("receiver_can_end");
            player.sendSystemMessage(Component.literal(" §7Opt-out: Offerer=" + (offererCanEnd ? "§aYes" : "§cNo") +
                    " | Receiver=" + (receiverCanEnd ? "§aYes" : "§cNo")).withStyle(net.minecraft.ChatFormatting.GRAY));
        }

        player.sendSystemMessage(Component.literal(" §a── Offer ──").withStyle(net.minecraft.ChatFormatting.GREEN));
        // The offer type is always printed, even when it is an empty string, whereas the receive
        // section appears only when its compound has entries.
        player.sendSystemMessage(Component.literal(" §7Type: §f" + offer.getString("type")).withStyle(net.minecraft.ChatFormatting.GRAY));
        if (!receive.isEmpty()) {
            player.sendSystemMessage(Component.literal(" §b── Receive ──").withStyle(net.minecraft.ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(" §7Type: §f" + receive.getString("type")).withStyle(net.minecraft.ChatFormatting.GRAY));
        }

        // The no-violence warning needs both the compound and its enabled flag, while the
        // servitude warning needs only a non-empty servitude_details compound.
        if (conditions.contains("no_violence") && conditions.getCompound("no_violence").getBoolean("enabled"))
            player.sendSystemMessage(Component.literal(" §c⚠ No-Violence clause active").withStyle(net.minecraft.ChatFormatting.RED));
        if (conditions.contains("servitude_details") && !conditions.getCompound("servitude_details").isEmpty())
            player.sendSystemMessage(Component.literal(" §c⚠ Servitude clause active").withStyle(net.minecraft.ChatFormatting.RED));

        // expires_at is compared with the current time in epoch seconds, and 0 (also what a
        // missing key reads as) prints no expiry line. Example: 5430 seconds left gives 5430/3600
        // = 1 hour and (5430 % 3600)/60 = 30 minutes, shown as "1h 30m". Leftover seconds are
        // dropped, and zero or negative remaining time shows the expired warning.
        long expiresAt = contract.getLong("expires_at");
        if (expiresAt > 0) {
            long remaining = expiresAt - (System.currentTimeMillis() / 1000L);
            if (remaining > 0)
                player.sendSystemMessage(Component.literal(" §7Expires in: §f" + (remaining / 3600) + "h " + ((remaining % 3600) / 60) + "m")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            else
                player.sendSystemMessage(Component.literal(" §c⚠ This deal has expired!").withStyle(net.minecraft.ChatFormatting.RED));
        }

        // The fine-print header appears for any non-empty compound, but only the constant flag is
        // rendered beneath it.
        if (!finePrint.isEmpty()) {
            player.sendSystemMessage(Component.literal(" §8── Fine Print ──").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            if (finePrint.getBoolean("constant"))
                player.sendSystemMessage(Component.literal(" §8Constant: true").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }

        player.sendSystemMessage(Component.literal("\u00a76\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d").withStyle(net.minecraft.ChatFormatting.GOLD));
        player.sendSystemMessage(Component.translatable("trnightmare.contract.accept_hint").withStyle(net.minecraft.ChatFormatting.GREEN));
    }

    /**
     * True only for a DealContractItem stack whose data has signed set to true and also holds
     * deal_data. Any other item returns false before its data is read.
     */
    public static boolean isSignedContract(ItemStack stack) {
        if (!(stack.getItem() instanceof DealContractItem)) return false;
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
        return !tag.isEmpty() && tag.getBoolean("signed") && tag.contains("deal_data");
    }

    /**
     * Builds a new contract stack whose custom data holds the given compound under deal_data and
     * signed = true. That is the exact shape use and isSignedContract look for.
     */
    public static ItemStack createSignedContract(CompoundTag dealData) {
        ItemStack contract = new ItemStack(TRNightmareItems.DEAL_CONTRACT.get());
        CompoundTag tag = new CompoundTag();
        tag.put("deal_data", dealData);
        tag.putBoolean("signed", true);
        contract.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
        return contract;
    }

    /**
     * The tooltip checks only the signed flag, so a stack holding deal_data without that flag is
     * described as unsigned.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
        if (!tag.isEmpty() && tag.getBoolean("signed")) {
            tooltip.add(Component.translatable("trnightmare.contract.tooltip.signed").withStyle(net.minecraft.ChatFormatting.GREEN));
        } else {
            tooltip.add(Component.translatable("trnightmare.contract.tooltip.unsigned").withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }
}
