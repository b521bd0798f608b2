// Stand-in for Minecraft's FlyingMob: a mob that flies and takes no fall damage.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) { super(type, level); }
    @Override public boolean causeFallDamage(float distance, float mult, DamageSource source) { return false; }
    @Override public boolean onClimbable() { return false; }
}
