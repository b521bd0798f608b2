// Stand-in for Minecraft's ThrownPotion: a thrown potion.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * This stub has no splash on hit, unlike Minecraft's thrown potion.
 */
public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }
    public ThrownPotion(Level level, LivingEntity shooter) { super(EntityType.POTION, shooter, level); }
    @Override protected Item getDefaultItem() { return Items.POTION; }
}
