// Stand-in for Minecraft's LargeFireball: the large (ghast) fireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft, an impact causes no explosion here.
 */
public class LargeFireball extends Fireball {
    private int explosionPower = 1;
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) { super(type, level); }
    public LargeFireball(Level level, LivingEntity owner, Vec3 dir, int power) { super(EntityType.FIREBALL, owner, dir, level); explosionPower = power; }
}
