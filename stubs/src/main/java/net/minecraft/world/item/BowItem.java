// Stand-in for Minecraft's BowItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.function.Predicate;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) { super(properties); }
    public static float getPowerForTime(int ticks) { float f = ticks / 20f; f = (f * f + f * 2f) / 3f; return Math.min(f, 1f); }
    public Predicate<ItemStack> getAllSupportedProjectiles() { return ARROW_ONLY; }
    public int getDefaultProjectileRange() { return 15; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BOW; }
    @Override public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) { return 72000; }
}
