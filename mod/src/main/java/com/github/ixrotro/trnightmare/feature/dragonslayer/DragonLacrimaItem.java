/*
 * Lets a player learn one dragon element by using this glinting item: on the server it asks
 * DragonSlayerOrigin to teach that element with the lacrima source, and the outcome decides
 * whether the stack shrinks. The arcane variant first checks whether its lacrima can still be
 * claimed. It marks it claimed and shrinks only after a successful teach, so it is never used up
 * on failure. Other elements are used up on success, or on failure when the config allows it, but
 * never for players in instabuild (creative) mode. Every teach attempt puts the item on a 20-tick
 * cooldown.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Dragon Lacrima: using it tries to teach its dragon element through the
 * Lacrima source. The Arcane lacrima can only be claimed while
 * {@link ArcaneDragon#claimable} allows it.
 */
public class DragonLacrimaItem extends Item {

    /**
     * Set once at construction. It picks both the element that is taught and whether the arcane
     * path in use is taken.
     */
    private final DragonElement element;

    public DragonLacrimaItem(DragonElement element, Properties properties) {
        super(properties);
        this.element = element;
    }

    public DragonElement element() {
        return element;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the logical client the use reports success and changes nothing. Teaching runs only
        // for a ServerPlayer.
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        if (element == DragonElement.ARCANE) {
            if (!ArcaneDragon.claimable(sp)) {
                sp.sendSystemMessage(Component.translatable("trnightmare.arcane_dragon.lacrima.claimed")
                        .withStyle(ChatFormatting.RED));
                return InteractionResultHolder.fail(stack);
            }
            // The Arcane lacrima is only used up on success.
            DragonSlayerOrigin.Result result = DragonSlayerOrigin.teach(sp, element, DragonSlayerOrigin.Source.LACRIMA);
            // The cooldown is added before the result is checked, so failed attempts are throttled
            // too.
            player.getCooldowns().addCooldown(this, 20);
            if (!result.success()) {
                return InteractionResultHolder.fail(stack);
            }
            ArcaneDragon.claimed(sp);
            stack.shrink(1);
            return InteractionResultHolder.consume(stack);
        }
        DragonSlayerOrigin.Result result = DragonSlayerOrigin.teach(sp, element, DragonSlayerOrigin.Source.LACRIMA);
        // Example: a failed teach with consumeOnFailure true removes one lacrima in survival but
        // none in creative. A success also removes none in creative.
        boolean consume = (result.success() || DragonSlayerConfig.get().Origin.consumeOnFailure) && !player.getAbilities().instabuild;
        if (consume) {
            stack.shrink(1);
        }
        player.getCooldowns().addCooldown(this, 20);
        return result.success() ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.dragon_lacrima.tooltip", element.displayName())
                .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
        if (element == DragonElement.ARCANE) {
            tooltip.add(Component.translatable("item.trnightmare.arcane_dragon_lacrima.unique").withStyle(ChatFormatting.GOLD));
        }
        SlayerLacrimaForge.sealedBy(stack, tooltip);
        tooltip.add(Component.translatable("item.trnightmare.dragon_lacrima.use").withStyle(ChatFormatting.GRAY));
    }
}
