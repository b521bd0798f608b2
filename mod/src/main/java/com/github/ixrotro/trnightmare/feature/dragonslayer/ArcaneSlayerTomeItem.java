/*
 * Using the item on the server asks ArcaneSlayerOrigin to teach its element and adds a 20-tick
 * cooldown. One item is spent only when teaching succeeds outside creative mode. While dropped,
 * each update passes the item entity to UniqueSlayers.guard, flagged by whether it is the lacrima
 * subclass.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An Arcane Slayer tome of one element; reading it teaches that slayer magic, and a refused tome is kept.
 */
public class ArcaneSlayerTomeItem extends Item {
    private final ArcaneSlayerElement element;

    public ArcaneSlayerTomeItem(ArcaneSlayerElement element, Item.Properties properties) {
        super(properties);
        this.element = element;
    }

    public ArcaneSlayerElement element() {
        return element;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success without teaching; only the server decides the outcome.
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        ArcaneSlayerOrigin.Result result = ArcaneSlayerOrigin.teach(sp, element);
        // The cooldown is set before the result is checked, so a refused use also waits 20 ticks.
        player.getCooldowns().addCooldown(this, 20);
        if (!result.success()) {
            return InteractionResultHolder.fail(stack);
        }
        // Creative players keep the item even on success.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        UniqueSlayers.guard(entity, element, this instanceof ArcaneSlayerLacrimaItem);
        // Returning false lets the item entity's normal update continue.
        return false;
    }
}
