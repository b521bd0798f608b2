// Stand-in for Tensura's FireBoltProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireBoltProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    protected int impactParticleCount = 1;

    public FireBoltProjectile(EntityType<? extends FireBoltProjectile> type, Level level) { super(type, level); }

    public int getImpactParticleCount() { return impactParticleCount; }
    public void setImpactParticleCount(int count) { this.impactParticleCount = count; }
    /** A random vector with each axis in [-1, 1). */
    protected net.minecraft.world.phys.Vec3 getRandomVec3() { return new net.minecraft.world.phys.Vec3(random.nextDouble() * 2 - 1, random.nextDouble() * 2 - 1, random.nextDouble() * 2 - 1); }

    public FireBoltProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.FIRE_BOLT.get(), level);
        setOwner(owner);
    }
}
