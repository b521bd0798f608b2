package com.github.ixrotro.trnightmare.main.entity.mysticism;

import com.github.ixrotro.trnightmare.entity.mysticism.AbstractMysticismGeoEntity;
import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Visual entity for the nuclear flame effect.
 * Plays the nuclearflame GeckoLib animation at spawn location,
 * and applies the stored damage to nearby entities on the first server tick.
 */
public class NuclearFlameEffectEntity extends AbstractMysticismGeoEntity {
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(NuclearFlameEffectEntity.class, EntityDataSerializers.FLOAT);

    private float storedDamage = 0f;
    /**
     * Matches the synced DATA_RADIUS default of 5.
     */
    private float explosionRadius = 5.0f;
    private LivingEntity owner = null;
    private DamageSource damageSource = null;
    /**
     * Damage is attempted once. Setters called after the first server tick have no effect on it.
     */
    private boolean hasDamaged = false;
    private int lifeTicks = -1;

    public NuclearFlameEffectEntity(EntityType<? extends NuclearFlameEffectEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
        this.setSilent(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_RADIUS, 5.0f);
    }

    /** Set the stored damage before spawning — applied on first tick. */
    public void setStoredDamage(float damage) {
        this.storedDamage = damage;
    }

    /** Set the explosion radius before spawning — applied on first tick and synced for display. */
    public void setExplosionRadius(float radius) {
        this.explosionRadius = radius;
        this.entityData.set(DATA_RADIUS, radius);
    }

    /** Set the owner entity to exclude from damage. */
    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    /** Set the damage source used for the area damage. */
    public void setDamageSource(DamageSource source) {
        this.damageSource = source;
    }

    /** Get the current display radius synced from server. */
    public float getDisplayRadius() {
        return this.entityData.get(DATA_RADIUS);
    }

    /** Set how many ticks this entity should live (0 or less = not discarded by age). */
    public void setLifeTicks(int lifeTicks) {
        this.lifeTicks = lifeTicks;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            state.setAnimation(RawAnimation.begin().thenPlay("nuclearflame"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide && !this.hasDamaged) {
            // Set before damaging, so the pass never repeats even when storedDamage is 0.
            this.hasDamaged = true;

            // Apply damage on first server tick if stored damage was set
            if (this.storedDamage > 0f) {
                float radius = this.explosionRadius;
                DamageSource src = this.damageSource != null
                        ? this.damageSource
                        : this.damageSources().generic();

                // The area is the entity's box grown by radius on every side, which is a box
                // rather than a sphere. Corners therefore reach farther than radius.
                List<LivingEntity> nearby = this.level().getEntitiesOfClass(
                        LivingEntity.class,
                        this.getBoundingBox().inflate(radius),
                        e -> e.isAlive() && !e.is(this.owner)
                );

                for (LivingEntity target : nearby) {
                    target.hurt(src, this.storedDamage);
                }
            }
        }
        // lifeTicks of 0 or less means the entity is never discarded by age.
        if (this.lifeTicks > 0 && this.tickCount >= this.lifeTicks) {
            this.discard();
        }
    }
}
