/*
 * Defines a grimoire item with a 150,000 EP target whose use action runs a three-stage flow on the
 * server. While the stack is not completed, using it only reports progress on the action bar. Once
 * it is completed, the first player to use it becomes its bound reader, and any later user who is
 * not that reader is refused. Each accepted read passes the server player to
 * AcnologiaGrimoires.tryAwaken. The completion and binding checks come from the inherited methods
 * completed, reader, readBy and bind.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcnologiaGrimoires;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * The Ancient Grimoire. It collects EP, and once {@value #EP_REQUIRED} EP has
 * been poured into it, reading it binds it to the reader and tries to awaken
 * them through {@link AcnologiaGrimoires}.
 */
public class AncientGrimoireItem extends EpGrimoireItem {

    /** EP required to complete the grimoire. */
    public static final double EP_REQUIRED = 150_000.0D;

    public AncientGrimoireItem(ResourceLocation ignoredId) {
    }

    public static ItemStack create() {
        return new ItemStack(TRNightmareItems.ANCIENT_GRIMOIRE.get());
    }

    /**
     * Checks the item type first, so stacks of any other item, including other grimoires, return
     * false without calling completed.
     */
    public static boolean isCompleted(ItemStack stack) {
        return stack.getItem() instanceof AncientGrimoireItem g && g.completed(stack);
    }

    @Override
    public double required() { return EP_REQUIRED; }

    @Override
    protected ChatFormatting tone() { return ChatFormatting.DARK_PURPLE; }

    @Override
    protected String hintKey() { return "trnightmare.grimoire.ancient.hint"; }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            if (!completed(stack)) {
                player.displayClientMessage(Component.translatable("trnightmare.grimoire.progress", percent(stack))
                        .withStyle(ChatFormatting.DARK_PURPLE), true);
                return InteractionResultHolder.success(stack);
            }
            // A grimoire read is bound to its first reader: any other player is refused.
            if (reader(stack) != null && !readBy(stack, player)) {
                player.displayClientMessage(Component.translatable("trnightmare.grimoire.bound", readerName(stack))
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResultHolder.fail(stack);
            }
            // Reaching this point means either no reader is recorded or this player already is the
            // reader. Binding and the lower-pitched enchanting sound therefore happen only on the
            // first completed read, and the bound reader's later reads go straight to the awaken
            // attempt.
            if (!readBy(stack, player)) {
                bind(stack, player);
                level.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0f, 0.6f);
            }
            AcnologiaGrimoires.tryAwaken(sp, true);
            return InteractionResultHolder.success(stack);
        }
        // On the client this reports success without running any of the logic above, so messages,
        // binding and awakening happen only on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
