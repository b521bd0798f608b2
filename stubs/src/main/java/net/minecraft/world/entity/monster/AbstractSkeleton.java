// Stand-in for Minecraft's AbstractSkeleton: a skeleton that shoots.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) { super(type, level); }
    /**
     * Empty in this stub; Minecraft's skeleton shoots an arrow.
     */
    @Override public void performRangedAttack(LivingEntity target, float power) {}
}
