// Stand-in for Tensura's ItemHelper: drops an item stack from an entity.
package io.github.manasmods.tensura.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class ItemHelper {
    private ItemHelper() {}

    /** Spawns the stack at the entity's eyes with a small random push; returns the dropped entity. */
    public static ItemEntity dropItem(Entity entity, RandomSource random, ItemStack stack, int pickupDelay, float speed) {
        ItemEntity item = new ItemEntity(entity.level(), entity.getX(), entity.getEyeY() - 0.3, entity.getZ(), stack);
        item.setPickUpDelay(pickupDelay);
        item.setDeltaMovement((random.nextDouble() - 0.5) * 0.2 * speed, 0.2 * speed, (random.nextDouble() - 0.5) * 0.2 * speed);
        entity.level().addFreshEntity(item);
        return item;
    }
}
