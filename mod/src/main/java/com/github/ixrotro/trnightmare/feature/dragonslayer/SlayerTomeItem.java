package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A Dragon Slayer tome of one element; reading it teaches that slayer magic, as a Dragon Lord's teaching (Kinship).
 */
public class SlayerTomeItem extends Item {
    private final DragonElement element;

    public SlayerTomeItem(DragonElement element, Item.Properties properties) {
        super(properties);
        this.element = element;
    }

    public DragonElement element() {
        return element;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        DragonSlayerOrigin.Result result = DragonSlayerOrigin.teach(sp, element, DragonSlayerOrigin.Source.KINSHIP);
        // Used up as a lacrima is: on success, or on failure when the config allows it, never in creative mode.
        if ((result.success() || DragonSlayerConfig.get().Origin.consumeOnFailure) && !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        player.getCooldowns().addCooldown(this, 20);
        return result.success() ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
    }
}
