// Stand-in for Minecraft's ClampedItemPropertyFunction: a property function clamped to 0..1.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ClampedItemPropertyFunction extends ItemPropertyFunction {
    float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);
    default float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) { return Math.max(0f, Math.min(1f, unclampedCall(stack, level, entity, seed))); }
}
