// Stand-in for Minecraft's SmallFireball: the small fireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * This stub has no hit handling, unlike Minecraft, whose small fireball ignites what it hits.
 */
public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }
    public SmallFireball(Level level, LivingEntity owner, Vec3 dir) { super(EntityType.SMALL_FIREBALL, owner, dir, level); }
    public SmallFireball(Level level, double x, double y, double z, Vec3 dir) { super(EntityType.SMALL_FIREBALL, x, y, z, dir, level); }
}
