/*
 * Defines a grimoire item with a 300,000 EP target whose use action is handled on the server.
 * Before completion, using it only shows progress on the action bar in aqua. After completion,
 * each use reports how many completed Between Time grimoires AcnologiaGrimoires finds on the
 * player, out of six, and then calls tryAuthority for that player. Unlike the Ancient Grimoire, it
 * never binds to a reader.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcnologiaGrimoires;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * The Between Time Grimoire. It collects EP, and once {@value #EP_REQUIRED} EP
 * has been poured into it, reading it shows how many completed Between Time
 * grimoires the player holds and tries to grant the authority through
 * {@link AcnologiaGrimoires}.
 */
public class BetweenTimeGrimoireItem extends EpGrimoireItem {

    /** EP required to complete the grimoire. */
    public static final double EP_REQUIRED = 300_000.0D;

    public BetweenTimeGrimoireItem(ResourceLocation ignoredId) {
    }

    public static ItemStack create() {
        return new ItemStack(TRNightmareItems.BETWEEN_TIME_GRIMOIRE.get());
    }

    /**
     * Returns false for stacks of any other item before calling completed.
     */
    public static boolean isCompleted(ItemStack stack) {
        return stack.getItem() instanceof BetweenTimeGrimoireItem g && g.completed(stack);
    }

    @Override
    public double required() { return EP_REQUIRED; }

    @Override
    protected ChatFormatting tone() { return ChatFormatting.AQUA; }

    @Override
    protected String hintKey() { return "trnightmare.grimoire.between_time.hint"; }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            if (!completed(stack)) {
                player.displayClientMessage(Component.translatable("trnightmare.grimoire.progress", percent(stack))
                        .withStyle(ChatFormatting.AQUA), true);
                return InteractionResultHolder.success(stack);
            }
            // The count comes from AcnologiaGrimoires.completedBetweenTime and is shown against a
            // fixed six. It is displayed on every completed read, before the authority attempt
            // runs.
            int held = AcnologiaGrimoires.completedBetweenTime(sp).size();
            player.displayClientMessage(Component.translatable("trnightmare.grimoire.between_time.count", held, 6)
                    .withStyle(ChatFormatting.AQUA), true);
            AcnologiaGrimoires.tryAuthority(sp, true);
            return InteractionResultHolder.success(stack);
        }
        // On the client, use succeeds without the messages or the authority attempt, which run
        // only on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
