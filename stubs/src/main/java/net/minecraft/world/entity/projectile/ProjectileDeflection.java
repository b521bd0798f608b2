// Stand-in for Minecraft's ProjectileDeflection: how a projectile is turned away when it hits something.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (p, by, r) -> {};
    ProjectileDeflection REVERSE = (p, by, r) -> { float f = 170f + r.nextFloat() * 20f; p.setDeltaMovement(p.getDeltaMovement().scale(-0.5)); p.setYRot(p.getYRot() + f); p.yRotO += f; p.hasImpulse = true; };
    ProjectileDeflection AIM_DEFLECT = (p, by, r) -> { if (by != null) { Vec3 v = by.getLookAngle(); p.setDeltaMovement(v); p.hasImpulse = true; } };
    ProjectileDeflection MOMENTUM_DEFLECT = (p, by, r) -> { if (by != null) { p.setDeltaMovement(by.getDeltaMovement().normalize()); p.hasImpulse = true; } };
    void deflect(Projectile p, Entity by, RandomSource random);
}
