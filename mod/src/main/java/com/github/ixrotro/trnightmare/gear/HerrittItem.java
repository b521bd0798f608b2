package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.Herritt;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittArrowEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/**
 * Herritt, the bow summoned by Invasion. A summoned bow carries the {@link Herritt#MARK}
 * (owner and expiry): it vanishes when it expires or leaves its owner, and a dropped one
 * dissolves.
 */
public class HerrittItem extends BowItem {
    public HerrittItem() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    }

    public HerrittItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        super.inventoryTick(stack, level, holder, slot, selected);
        if (level.isClientSide() || !Herritt.summoned(stack)) return;
        if (!(holder instanceof Player player) || Herritt.expired(stack, player, level.getGameTime())) {
            stack.setCount(0);
        }
    }

    /** Starts the draw at once: the bow needs no arrow. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    /** On release the server looses a pair of arrows, their power taken from the ticks drawn. */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!level.isClientSide() && entity instanceof Player player) {
            HerrittArrowEntity.volley(player, stack, BowItem.getPowerForTime(getUseDuration(stack, entity) - timeLeft));
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (Herritt.summoned(stack) && !entity.level().isClientSide()) {
            entity.discard();
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return !Herritt.summoned(stack);
    }
}
