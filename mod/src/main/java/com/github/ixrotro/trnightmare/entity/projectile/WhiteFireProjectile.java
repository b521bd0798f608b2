/*
 * A white-ash variant of the base fire bolt that keeps the inherited flight and damage but uses
 * its own texture, burn sound and ash particles, and passes over some fire creatures. The shooter
 * constructor records the owner, and setPosAndShoot then places the bolt and launches it along the
 * shooter's view.
 */
package com.github.ixrotro.trnightmare.entity.projectile;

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

    /**
     * The bolt uses the registered WHITE_BOLT type and records the shooter as owner. It is not
     * positioned until setPosAndShoot runs.
     */
    public WhiteFireProjectile(Level levelIn, LivingEntity shooter) {
        super(NightmareEntityTypes.WHITE_BOLT.get(), levelIn);
        this.setOwner(shooter);
    }

    @Override
    public String getMagic() {
        // The magic id string reported for this projectile.
        return "tensura.fire_attack";
    }

    @Override
    public boolean shouldDiscardInLava() {
        // Keeps flying through lava.
        return false;
    }

    @Override
    public ResourceLocation[] getTextureLocation() {
        // Builds a new one-element array on each call, pointing at the mod's own ball texture.
        return new ResourceLocation[]{ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/projectiles/wfire_ball.png")};
    }

    /**
     * Only the three listed types are filtered. Every other entity, including other fire mobs,
     * goes through the base hit logic.
     */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Ifrits, Ifrit clones and salamanders are ignored entirely. Neither damage nor the base
        // hit effects apply to them.
        if (!(result.getEntity() instanceof IfritEntity) && !(result.getEntity() instanceof IfritCloneEntity) && !(result.getEntity() instanceof SalamanderEntity))
            super.onHitEntity(result);
    }

    @Override
    public void hitParticles(double x, double y, double z) {
        // Two identical bursts together spawn ten times the impact particle count.
        TensuraParticleHelper.spawnServerParticles(level(), ParticleTypes.WHITE_ASH, x, y, z,
                5 * this.getImpactParticleCount(), 0.1, 0.1, 0.1, 0.25, true);
        TensuraParticleHelper.spawnServerParticles(level(), ParticleTypes.WHITE_ASH, x, y, z,
                5 * this.getImpactParticleCount(), 0.1, 0.1, 0.1, 0.25, true);
    }

    @Override
    public void flyingParticles() {
        // Spawns eight ash particles per call. Each one drifts with a small random velocity plus a
        // tenth of the bolt's current motion, so the trail follows its flight.
        for (int i = 0; i < 8; ++i) {
            Vec3 motion = this.getRandomVec3()
                    .scale(0.1d)
                    .add(this.getDeltaMovement().scale(0.1d));
            // Scatters each particle around a point half a block above the bolt's position, using
            // a random vector scaled by 0.3.
            Vec3 offset = this.getRandomVec3().scale(0.3);
            this.level().addParticle(ParticleTypes.WHITE_ASH, this.getX() + offset.x, this.getY() + 0.5 + offset.y, this.getZ() + offset.z, motion.x, motion.y, motion.z);
        }
    }

    @Override
    public Optional<SoundEvent> hitSound() {
        // A hit always yields this sound, so the returned Optional is never empty.
        return Optional.of(SoundEvents.GENERIC_BURN);
    }

    @Override
    public void setPosAndShoot(LivingEntity entity) {
        // Places the projectile's vertical centre at the shooter's eye height.
        this.setPos(entity.position().add(0, (entity.getEyeHeight() - this.getBoundingBox().getYsize() * 0.5d), 0d));
        Vec3 vector = entity.getViewVector(2F);
        // The last argument is inaccuracy. Zero fires exactly along the view vector.
        this.shoot(vector.x, vector.y, vector.z, this.getSpeed(), 0);
    }

}
