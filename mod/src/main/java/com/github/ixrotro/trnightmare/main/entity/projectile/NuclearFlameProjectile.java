/*
 * A GeckoLib-animated fire bolt that freezes where it hits and hands its damage to a
 * NuclearFlameEffectEntity. A synced hit flag drives the animation, a 20-tick server-side linger
 * in tick() and the deferral in remove(). Entity event 3 tells clients to spawn a visual-only
 * effect and play the hit animation. The server spawns the damaging effect at most once: right
 * away on an entity hit or in detonate(), otherwise from remove() when the lingering projectile is
 * discarded. Stored damage and radius must be set before impact, because the effect copies them
 * when it is spawned.
 */
package com.github.ixrotro.trnightmare.main.entity.projectile;

import com.github.ixrotro.trnightmare.main.entity.mysticism.NuclearFlameEffectEntity;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.magic.FireBoltProjectile;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class NuclearFlameProjectile extends FireBoltProjectile implements GeoEntity {

    private final AnimatableInstanceCache cache;
    /**
     * Synced hit flag, read by the animation controller and by the server countdown in tick(); set
     * by both hit handlers, detonate() and event 3 outside the client.
     */
    private static final EntityDataAccessor<Boolean> DATA_HIT =
            SynchedEntityData.defineId(NuclearFlameProjectile.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_CHARGE =
            SynchedEntityData.defineId(NuclearFlameProjectile.class, EntityDataSerializers.INT);

    /**
     * Damage handed to the server-side effect; it defaults to 0, so a shooter that never calls
     * setStoredDamage yields an effect with zero stored damage.
     */
    private static final EntityDataAccessor<Float> DATA_STORED_DAMAGE =
            SynchedEntityData.defineId(NuclearFlameProjectile.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> DATA_STORED_RADIUS =
            SynchedEntityData.defineId(NuclearFlameProjectile.class, EntityDataSerializers.FLOAT);

    /**
     * Client animation bookkeeping, so the one-shot hit animation is set once and not restarted on
     * every animation frame.
     */
    private boolean hitAnimationTriggered = false;
    private boolean clientSideHit = false;
    /**
     * Server ticks counted since the hit flag was first seen; 0 means the countdown has not
     * started, which remove() depends on.
     */
    private int hitTimer = 0;
    private boolean effectSpawned = false;

    public NuclearFlameProjectile(EntityType<? extends NuclearFlameProjectile> entityType, Level level) {
        super(entityType, level);
        this.setImpactParticleCount(8);
        this.cache = GeckoLibUtil.createInstanceCache(this);
    }

    public DamageSource getDamageSource() {
        // Attributes damage to the projectile itself under the NUCLEAR type; spawnEffectEntity
        // falls back to this when it gets no override.
        return TensuraDamageTypes.getEntityDamageSource(this.level(), NightmareDamageTypes.NUCLEAR, this);
    }

    public NuclearFlameProjectile(Level levelIn, LivingEntity shooter) {
        this(NeoNightmareEntityTypes.NUCLEAR_FLAME.get(), levelIn);
        this.setOwner(shooter);
    }

    // ── Getter/Setter ──
    public void setCharge(int charge) {
        this.entityData.set(DATA_CHARGE, charge);
    }

    public int getCharge() {
        return this.entityData.get(DATA_CHARGE);
    }

    public void setStoredDamage(float damage) {
        this.entityData.set(DATA_STORED_DAMAGE, damage);
    }

    public float getStoredDamage() {
        return this.entityData.get(DATA_STORED_DAMAGE);
    }

    public void setStoredRadius(float radius) {
        this.entityData.set(DATA_STORED_RADIUS, radius);
    }

    public float getStoredRadius() {
        return this.entityData.get(DATA_STORED_RADIUS);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Before a hit the animation loops during flight. After a hit it is switched once to a
        // single play, and later frames return CONTINUE without setting it again, so the one-shot
        // run plays through.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            boolean hit = clientSideHit || Boolean.TRUE.equals(this.entityData.get(DATA_HIT));

            if (hit) {
                if (!hitAnimationTriggered) {
                    state.setAnimation(RawAnimation.begin().thenPlay("nuclearflame"));
                    hitAnimationTriggered = true;
                }
                return PlayState.CONTINUE;
            } else {
                state.setAnimation(RawAnimation.begin().thenLoop("nuclearflame"));
                return PlayState.CONTINUE;
            }
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HIT, false);
        builder.define(DATA_CHARGE, 1);
        builder.define(DATA_STORED_DAMAGE, 0f);
        builder.define(DATA_STORED_RADIUS, 5f);
    }

    /**
     * Runs on the server only and at most once. The effect lives 50 ticks at this position and
     * facing, copies stored damage and radius, takes the owner only if it is a LivingEntity, and
     * uses the given source or, when that is null, getDamageSource().
     */
    private void spawnEffectEntity(DamageSource damageSourceOverride) {
        if (!this.level().isClientSide && !effectSpawned) {
            NuclearFlameEffectEntity effect = new NuclearFlameEffectEntity(
                    NeoNightmareEntityTypes.NUCLEAR_FLAME_EFFECT.get(), this.level());
            effect.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
            effect.setLifeTicks(50);
            effect.setStoredDamage(this.getStoredDamage());
            effect.setExplosionRadius(this.getStoredRadius());
            if (this.getOwner() instanceof LivingEntity owner) effect.setOwner(owner);
            effect.setDamageSource(damageSourceOverride != null ? damageSourceOverride : this.getDamageSource());
            this.level().addFreshEntity(effect);
            effectSpawned = true;
        }
    }

    @Override
    protected void onHitEntity(@NotNull EntityHitResult result) {
        // The projectile is flagged and frozen before the parent handler runs; with noPhysics and
        // no gravity it stays where it struck while tick() counts down.
        this.entityData.set(DATA_HIT, true);
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        this.setNoGravity(true);

        super.onHitEntity(result);

        // Entity hits spawn the damaging effect at once, using this projectile's own damage
        // source.
        spawnEffectEntity(null); // ← spawn immediato

        if (!this.level().isClientSide) {
            this.level().broadcastEntityEvent(this, (byte) 3);
        }
    }

    @Override
    protected void onHitBlock(@NotNull BlockHitResult result) {
        this.entityData.set(DATA_HIT, true);
        if (!this.level().isClientSide) {
            this.level().broadcastEntityEvent(this, (byte) 3);
        }
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        this.setNoGravity(true);

        // Server-only griefing, allowed only when shouldGrief() says so. The target is the block
        // on the struck face: hitting the top of a block at y 64 targets y 65, and only if that
        // block is air.
        if (!this.level().isClientSide && this.shouldGrief()) {
            BlockPos pos = result.getBlockPos().relative(result.getDirection());
            // Fire is placed unless the pre-grief event explicitly returns false; the post event
            // fires only after a block was placed.
            if (this.level().isEmptyBlock(pos) &&
                    !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
                            .grief(this.getSkill(), this.level(), this.getOwner(), pos.getX(), pos.getY(), pos.getZ())
                            .isFalse()) {
                this.level().setBlockAndUpdate(pos, BaseFireBlock.getState(this.level(), pos));
                TensuraSkillEvents.SKILL_GRIEF_POS.invoker()
                        .grief(this.getSkill(), this.level(), this.getOwner(), pos.getX(), pos.getY(), pos.getZ());
            }
        }
        // Unlike an entity hit, a block hit does not spawn the damaging effect here; remove()
        // spawns it when the projectile is discarded.
        super.onHitBlock(result);
    }

    @Override
    public void tick() {
        super.tick();
        // If the flag is first seen in tick T, hitTimer is 1 then and reaches 21 in tick T+20,
        // where discard() runs, so the frozen projectile lingers about 20 ticks.
        if (!this.level().isClientSide && Boolean.TRUE.equals(this.entityData.get(DATA_HIT))) {
            hitTimer++;
            if (hitTimer > 20) discard();
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        super.handleEntityEvent(id);
        // Client path: the local effect gets only its lifetime and radius, with no damage, owner
        // or source, so it is purely visual.
        if (id == 3 && this.level().isClientSide) {
            if (!effectSpawned) {
                NuclearFlameEffectEntity effect = new NuclearFlameEffectEntity(
                        NeoNightmareEntityTypes.NUCLEAR_FLAME_EFFECT.get(), this.level());
                effect.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
                effect.setLifeTicks(50);
                effect.setExplosionRadius(this.getStoredRadius());
                this.level().addFreshEntity(effect);
                effectSpawned = true;
            }
            clientSideHit = true;
        } else if (id == 3) {
            this.entityData.set(DATA_HIT, true);
        }
    }

    /**
     * While hitTimer is between 1 and 20 with the flag set, a removal request returns early and
     * the entity stays. Removal goes ahead once tick() discards at 21, or while hitTimer is still
     * 0, as in detonate().
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Already handling removal in tick() after timer.
        if (Boolean.TRUE.equals(this.entityData.get(DATA_HIT)) && this.hitTimer > 0 && this.hitTimer <= 20) {
            // The 20-tick timer in tick() is already underway; let it finish.
            return;
        }

        // If the hit flag is set but no effect has been spawned yet, spawn it now before removal.
        if (!this.level().isClientSide && Boolean.TRUE.equals(this.entityData.get(DATA_HIT)) && !effectSpawned) {
            // A block hit arrives here with the effect still unspawned, so the damaging effect and
            // the client event are sent just before removal.
            spawnEffectEntity(null);
            this.level().broadcastEntityEvent(this, (byte) 3);
        }

        super.remove(reason);
    }

    /**
     * Explodes at once on the server, using the given source or this projectile's own when it is
     * null. hitTimer is still 0 when discard() runs, so remove() does not defer, and effectSpawned
     * blocks a second spawn.
     */
    public void detonate(DamageSource externalSource) {
        if (this.level().isClientSide) return;
        this.entityData.set(DATA_HIT, true);
        this.level().broadcastEntityEvent(this, (byte) 3);
        spawnEffectEntity(externalSource);
        discard();
    }

    public ResourceLocation getTexture() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/nuclearflame.png");
    }

    public Optional<SoundEvent> hitSound() {
        return Optional.of(SoundEvents.GENERIC_EXPLODE.value());
    }
}
