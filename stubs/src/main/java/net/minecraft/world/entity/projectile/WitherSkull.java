// Stand-in for Minecraft's WitherSkull: the wither skull.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * This stub lacks the explosion on impact of Minecraft's wither skull.
 */
public class WitherSkull extends AbstractHurtingProjectile {
    private boolean dangerous;
    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) { super(type, level); }
    public WitherSkull(Level level, LivingEntity owner, Vec3 dir) { super(EntityType.WITHER_SKULL, owner, dir, level); }
}
