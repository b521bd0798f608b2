/*
 * Defines a pillar spike that harms living targets only when their existence alignment is MAJIN,
 * while non-living targets go straight to the parent's damage logic. Each Majin hit first checks
 * the owner's energy against the pillar's AP and MP cost, and a failed check ends the pillar
 * instead of striking. Both regular and contact hits use the holy damage type, and every damage
 * source built gets the dodge bypass. The pillar never collides, cannot be hit by projectiles and
 * ignores damage. On the client it emits four yellow spark particles per tick.
 */
package com.github.ixrotro.trnightmare.entity.spike;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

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

public class JudgementPillarEntity extends PillarEntity {
    public JudgementPillarEntity(EntityType<? extends JudgementPillarEntity> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
        // Turns off blocksBuilding, so the pillar does not block block placement, and marks it as
        // an elemental attack.
        this.blocksBuilding = false;
        this.setElementalAttack(true);
    }

    public JudgementPillarEntity(Level pLevel, LivingEntity pOwner) {
        this(NightmareEntityTypes.JUDGE_PILLAR.get(), pLevel);
        this.setOwner(pOwner);
    }

    protected boolean dealDamage(Entity target) {
        if (target instanceof LivingEntity eTarget) {
            // Living targets of any other alignment are skipped outright, before any energy check
            // is made.
            if (TensuraStorages.getExistenceFrom(eTarget).getAlignment() != Alignment.MAJIN) {
                return false;
            }
            // While the owner is not out of energy for the AP/MP cost, the parent damages the Majin
            // target. Otherwise the pillar's life drops to 0 and nothing is hit.
            if (!EnergyHelper.isOutOfEnergy((LivingEntity)this.getOwner(), this.getApCost(), this.getMpCost())) {
                return super.dealDamage(target);
            }
            this.setLife(0);
            return false;
        } else {
            return super.dealDamage(target);
        }
    }

    /**
     * Applies the same alignment and energy gate as dealDamage, and passes the contact damage
     * unchanged to the parent when the target qualifies.
     */
    protected boolean dealContactDamage(Entity target, float damage) {
        if (target instanceof LivingEntity eTarget) {
            if (TensuraStorages.getExistenceFrom(eTarget).getAlignment() != Alignment.MAJIN) {
                return false;
            }
            if (!EnergyHelper.isOutOfEnergy((LivingEntity)this.getOwner(), this.getApCost(), this.getMpCost())) {
                return super.dealContactDamage(target, damage);
            }
            this.setLife(0);
            return false;
        } else {
            return super.dealContactDamage(target, damage);
        }
    }

    public boolean canCollideWith(@NotNull Entity entity) {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return false;
    }

    /**
     * Ignores damage from every source.
     */
    public boolean shouldTakeDamage(DamageSource pSource) {
        return false;
    }

    public ResourceKey<DamageType> getDamageType() {
        return TensuraDamageTypes.HOLY_DAMAGE;
    }

    public ResourceKey<DamageType> getContactDamageType() {
        return this.getDamageType();
    }

    public DamageSource getDamageSource(ResourceKey<DamageType> type, float costMultiplier) {
        // Casts the parent's source to TensuraDamageSource to set the dodge bypass, so regular and
        // contact hits both carry it.
        return ((TensuraDamageSource)super.getDamageSource(type, costMultiplier)).tensura$setDodgeBypass();
    }

    public boolean applyBlockParticle() {
        return false;
    }

    public void tick() {
        super.tick();
        // Particles are only visible on the client, so the server skips this loop.
        if (this.level().isClientSide()) {
            RandomSource rand = this.getRandom();
            for(int j = 0; j < 4; ++j) {
                double dX = rand.nextGaussian() * 0.5;
                double dY = rand.nextGaussian() * 0.25;
                double dZ = rand.nextGaussian() * 0.5;
                ParticleOptions particleOptions = TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get();
                // Gaussian offsets spread the sparks about half a block sideways and a quarter
                // block vertically. Upward speed is 0.05 plus up to 0.1 times the height, so a
                // pillar 3 blocks tall gives 0.05 to 0.35.
                this.level().addParticle(particleOptions, this.position().x + dX, this.position().y + dY, this.position().z + dZ, 0.0, rand.nextDouble() * 0.1 * (double)this.getHeight() + 0.05, 0.0);
            }
        }
    }
}
