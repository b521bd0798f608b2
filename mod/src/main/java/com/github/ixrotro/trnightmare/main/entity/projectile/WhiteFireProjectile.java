/*
 * Defines a white fire bolt: a fire-bolt projectile with its own texture and white ash particles,
 * tagged as fire attack magic, that survives in lava and leaves fire creatures untouched.
 * setPosAndShoot launches it from the shooter's eye level along their view. On hitting an Ifrit,
 * an Ifrit clone or a Salamander, the base entity-hit handling is skipped.
 */
package com.github.ixrotro.trnightmare.main.entity.projectile;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.entity.monster.IfritCloneEntity;
import io.github.manasmods.tensura.entity.monster.IfritEntity;
import io.github.manasmods.tensura.entity.monster.SalamanderEntity;
import io.github.manasmods.tensura.entity.projectile.magic.FireBoltProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class WhiteFireProjectile extends FireBoltProjectile {
    public WhiteFireProjectile(EntityType<? extends WhiteFireProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public WhiteFireProjectile(Level level, LivingEntity shooter) {
        super(NightmareEntityTypes.WHITE_BOLT.get(), level);
        this.setOwner(shooter);
    }

    @Override
    public String getMagic() {
        return "tensura.fire_attack";
    }

    /**
     * Returning false keeps the bolt alive when it enters lava.
     */
    @Override
    public boolean shouldDiscardInLava() {
        return false;
    }

    @Override
    public ResourceLocation[] getTextureLocation() {
        return new ResourceLocation[]{ResourceLocation.fromNamespaceAndPath("trnightmare","textures/projectiles/wfire_ball.png")};
    }

    @Override
    protected void onHitEntity(final EntityHitResult result) {
        // Fire creatures are not affected
        if (!(result.getEntity() instanceof IfritEntity || result.getEntity() instanceof IfritCloneEntity || result.getEntity() instanceof SalamanderEntity)) {
            // Only targets outside the three fire types reach the base handling, so those three
            // get none of the base class hit effects.
            super.onHitEntity(result);
        }
    }

    @Override
    public void hitParticles(double x, double y, double z) {
        // The two identical calls give 10 times the impact particle count in total, each spread
        // 0.1 on every axis at speed 0.25.
        TensuraParticleHelper.spawnServerParticles(this.level(), ParticleTypes.WHITE_ASH, x, y, z, 5 * this.getImpactParticleCount(), 0.1, 0.1, 0.1, 0.25, true);
        TensuraParticleHelper.spawnServerParticles(this.level(), ParticleTypes.WHITE_ASH, x, y, z, 5 * this.getImpactParticleCount(), 0.1, 0.1, 0.1, 0.25, true);
    }

    @Override
    public void flyingParticles() {
        for (int i = 0; i < 8; ++i) {
            // Each of the 8 particles moves in a random direction at 0.1 plus a tenth of the
            // current movement, and starts up to 0.3 away from a point half a block above the
            // bolt.
            Vec3 motion = this.getRandomVec3().scale(0.1).add(this.getDeltaMovement().scale(0.1));
            Vec3 offset = this.getRandomVec3().scale(0.3);
            this.level().addParticle(ParticleTypes.WHITE_ASH, this.getX() + offset.x, this.getY() + 0.5 + offset.y, this.getZ() + offset.z, motion.x, motion.y, motion.z);
        }
    }

    @Override
    public Optional<SoundEvent> hitSound() {
        return Optional.of(SoundEvents.GENERIC_BURN);
    }

    @Override
    public void setPosAndShoot(LivingEntity entity) {
        // Subtracting half the bounding box height centres the bolt vertically on the shooter's
        // eye height.
        this.setPos(entity.position().add(0.0, entity.getEyeHeight() - this.getBoundingBox().getYsize() * 0.5, 0.0));
        Vec3 vector = entity.getViewVector(2.0F);
        // Fires along the view vector at the projectile's own speed with zero inaccuracy.
        this.shoot(vector.x, vector.y, vector.z, this.getSpeed(), 0.0F);
    }
}
