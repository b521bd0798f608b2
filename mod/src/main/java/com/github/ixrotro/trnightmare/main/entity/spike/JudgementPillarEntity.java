/*
 * Defines a pillar spike that deals holy damage, which bypasses dodging, and lands it only on
 * living targets with the Majin alignment. Both the direct damage path and the contact damage path
 * check the target's alignment first. They then check whether the owner can still pay the pillar's
 * AP and MP cost; if the owner cannot, the pillar's life is set to zero instead of hitting. The
 * pillar takes no collisions, projectile hits or damage, and on the client it sheds yellow spark
 * particles each tick.
 */
package com.github.ixrotro.trnightmare.main.entity.spike;

import com.github.ixrotro.trnightmare.registry.main.NeoNightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.spike.PillarEntity;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Holy pillar that only damages Majin-aligned living targets and collapses once its owner runs out of energy.
 */
public class JudgementPillarEntity extends PillarEntity {
    public JudgementPillarEntity(EntityType<? extends JudgementPillarEntity> entityType, Level level) {
        super(entityType, level);
        // Lets blocks be placed in the space the pillar occupies.
        this.blocksBuilding = false;
        setElementalAttack(true);
    }

    public JudgementPillarEntity(Level level, LivingEntity owner) {
        // Uses the registered pillar type and records the owner, whose energy is checked before
        // each living hit.
        this(NeoNightmareEntityTypes.JUDGE_PILLAR.get(), level);
        setOwner(owner);
    }

    @Override
    protected boolean dealDamage(Entity target) {
        // Non-living targets skip the alignment and energy checks and get the parent's damage
        // handling unchanged.
        if(!(target instanceof LivingEntity eTarget)) return super.dealDamage(target);
        // Any alignment other than Majin is spared; returning false reports no hit.
        if(TensuraStorages.getExistenceFrom(eTarget).getAlignment() != Alignment.MAJIN) return false;
        if(!EnergyHelper.isOutOfEnergy((LivingEntity) this.getOwner(), this.getApCost(), this.getMpCost())) return super.dealDamage(target);
        // The owner lacks the AP or MP for this pillar's cost, so the pillar ends its own life
        // rather than damaging, and the target is left untouched.
        setLife(0);
        return false;
    }

    @Override
    protected boolean dealContactDamage(Entity target, float damage) {
        // Mirrors dealDamage for contact hits, passing the contact damage amount through to the
        // parent.
        if(!(target instanceof LivingEntity eTarget)) return super.dealContactDamage(target, damage);
        if(TensuraStorages.getExistenceFrom(eTarget).getAlignment() != Alignment.MAJIN) return false;
        if(!EnergyHelper.isOutOfEnergy((LivingEntity) this.getOwner(), this.getApCost(), this.getMpCost())) return super.dealContactDamage(target, damage);
        setLife(0);
        return false;
    }

    /**
     * Together with the next three overrides, this makes the pillar intangible: nothing collides
     * with it, projectiles pass through and no damage source harms it.
     */
    public boolean canCollideWith(@NotNull Entity entity) {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return false;
    }

    public boolean shouldTakeDamage(DamageSource source) {
        return false;
    }

    public ResourceKey<DamageType> getDamageType() {
        return TensuraDamageTypes.HOLY_DAMAGE;
    }

    public ResourceKey<DamageType> getContactDamageType() {
        return this.getDamageType();
    }

    @Override
    public DamageSource getDamageSource(ResourceKey<DamageType> type, float costMultiplier) {
        // Relies on the parent building a TensuraDamageSource, and marks it to bypass dodging for
        // both damage paths.
        TensuraDamageSource damageSource = (TensuraDamageSource) super.getDamageSource(type, costMultiplier);
        return damageSource.tensura$setDodgeBypass();
    }

    public boolean applyBlockParticle() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Particles are only visual, so the server stops after the parent tick.
        if(!level().isClientSide()) return;
        RandomSource rand = getRandom();
        for (int j = 0; j < 4; j++) {
            // Offsets are Gaussian around the pillar's position, spread twice as wide horizontally
            // as vertically.
            double dX = rand.nextGaussian() * 0.5F;
            double dY = rand.nextGaussian() * 0.25F;
            double dZ = rand.nextGaussian() * 0.5F;
            ParticleOptions particleOptions = TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get();
            // Each spark rises at 0.05 plus up to a tenth of the pillar height; a pillar 4 blocks
            // high gives speeds from 0.05 to 0.45.
            level().addParticle(particleOptions, this.position().x + dX, this.position().y + dY, this.position().z + dZ, 0.0D, rand.nextDouble() * 0.1d * this.getHeight() + 0.05d, 0.0D);
        }
    }
}
