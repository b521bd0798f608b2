// Stand-in for Minecraft's ProjectileWeaponItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = s -> s.is(Items.ARROW);
    public ProjectileWeaponItem(Item.Properties properties) { super(properties); }
    public abstract Predicate<ItemStack> getAllSupportedProjectiles();
    public abstract int getDefaultProjectileRange();
    @Override public int getEnchantmentValue() { return 1; }
}
