/*
 * A flying projectile that deals no damage itself and instead spawns a single
 * NihilisticBanishEntity on a chosen target. The caller sets the target, the damage sources and
 * the amounts, and these are handed on to the spawned entity. The effect is triggered by whichever
 * comes first: hitting an entity, hitting a block, or a tick in which the projectile comes within
 * range of its target. effectSpawned is shared by all three paths, so the effect spawns at most
 * once. On the server every trigger path discards the projectile.
 */
package com.github.ixrotro.trnightmare.main.entity.projectile;

import com.github.ixrotro.trnightmare.main.entity.mysticism.NihilisticBanishEntity;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BanishProjectile extends TensuraFlyingProjectile implements GeoEntity {
    private final AnimatableInstanceCache cache;
    /**
     * Synced id of the target; -1 means no target, so a copy that holds no direct reference can
     * still find the target through the level.
     */
    private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.defineId(BanishProjectile.class, EntityDataSerializers.INT);
    /**
     * Cached reference to the target, refilled by resolveBanishTarget when it has to look the id
     * up again.
     */
    private LivingEntity banishTarget;
    private DamageSource dotDamageSource;
    private DamageSource burstDamageSource;
    private float dotDamageAmount = 300f;
    private float burstDamageAmount = 800f;
    /**
     * Set after the first spawn. spawnBanishEffect and tick check it so that a second trigger does
     * nothing.
     */
    private boolean effectSpawned = false;

    public BanishProjectile(EntityType<? extends BanishProjectile> type, Level level) {
        super(type, level);
        this.cache = GeckoLibUtil.createInstanceCache(this);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_ID, -1);
    }

    public void setBanishTarget(@Nullable LivingEntity target) {
        this.banishTarget = target;
        // Keeps the synced id in step with the field; passing null stores -1.
        this.entityData.set(TARGET_ID, target != null ? target.getId() : -1);
    }

    public void setDotDamageSource(@Nullable DamageSource source) {
        this.dotDamageSource = source;
    }

    public void setBurstDamageSource(@Nullable DamageSource source) {
        this.burstDamageSource = source;
    }

    public void setDamageAmounts(float dotDamageAmount, float burstDamageAmount) {
        // Clamps to zero, so for example -50 becomes 0; the clamped values are what
        // spawnBanishEffect hands on.
        this.dotDamageAmount = Math.max(0f, dotDamageAmount);
        this.burstDamageAmount = Math.max(0f, burstDamageAmount);
    }

    @Nullable
    private LivingEntity resolveBanishTarget() {
        if (this.banishTarget != null && this.banishTarget.isAlive()) {
            return this.banishTarget;
        }

        int targetId = this.entityData.get(TARGET_ID);
        // An id of -1 (never set, or cleared with null) ends the lookup early.
        if (targetId <= -1) {
            return null;
        }

        Entity entity = this.level().getEntity(targetId);
        if (entity instanceof LivingEntity living && living.isAlive()) {
            this.banishTarget = living;
            return living;
        }

        return null;
    }

    private void spawnBanishEffect(LivingEntity target) {
        // Runs only on the server, and at most once per projectile.
        if (this.level().isClientSide || this.effectSpawned) {
            return;
        }

        NihilisticBanishEntity banishEntity = new NihilisticBanishEntity(NightmareEntityTypes.NIHILISTIC_BANISH_ENTITY.get(), this.level());
        banishEntity.setSkill(this.getSkill());
        banishEntity.setTarget(target);
        // A non-living owner is passed on as null.
        banishEntity.setOwner(this.getOwner() instanceof LivingEntity livingOwner ? livingOwner : null);
        // 8 * 20 = 160 ticks, which is eight seconds at the standard 20 ticks per second.
        banishEntity.setLife(8 * 20);
        banishEntity.setDotDamageSource(this.dotDamageSource);
        banishEntity.setBurstDamageSource(this.burstDamageSource);
        banishEntity.setDamageAmounts(this.dotDamageAmount, this.burstDamageAmount);
        // The effect is placed at the target's position, not at the point of impact.
        banishEntity.setPos(target.getX(), target.getY(), target.getZ());
        banishEntity.setYRot(0);
        banishEntity.yRotO = 0;
        this.level().addFreshEntity(banishEntity);
        this.effectSpawned = true;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity entity = result.getEntity();

        if (!this.level().isClientSide) {
            // The assigned target wins over whatever was hit. The hit entity is used only when no
            // live target resolves, and a non-living hit entity spawns nothing.
            LivingEntity effectTarget = this.resolveBanishTarget();
            if (effectTarget != null) {
                this.spawnBanishEffect(effectTarget);
            } else if (entity instanceof LivingEntity livingEntity) {
                this.spawnBanishEffect(livingEntity);
            }
        }

        super.onHitEntity(result);

        if (!this.level().isClientSide) {
            this.discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (!this.level().isClientSide) {
            LivingEntity effectTarget = this.resolveBanishTarget();
            if (effectTarget != null) {
                this.spawnBanishEffect(effectTarget);
            }
            // The projectile is discarded even when no target resolves, so a block hit always ends
            // it on the server.
            this.discard();
        }

        super.onHitBlock(result);
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide || this.effectSpawned) {
            return;
        }

        LivingEntity target = this.resolveBanishTarget();
        if (target == null || !target.isAlive()) {
            return;
        }

        // The radius is never below 1. For example, a target width of 0.6 gives 1.1 and is
        // compared as 1.21 against the squared distance, while a width of 0.4 gives 0.9, which is
        // raised to 1.0.
        double triggerRadius = Math.max(1.0D, target.getBbWidth() + 0.5D);
        if (this.distanceToSqr(target) <= triggerRadius * triggerRadius) {
            this.spawnBanishEffect(target);
            this.discard();
        }
    }

    @Override
    protected boolean dealDamage(Entity target) {
        return true;
    }

    public DamageSource getDamageSource() {
        return TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.DARKNESS_ELEMENTAL, this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
