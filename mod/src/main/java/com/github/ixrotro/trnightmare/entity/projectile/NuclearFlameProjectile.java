/*
 * Turns the fire bolt into a projectile that stops dead on impact and spawns a separate nuclear
 * flame effect entity. That entity receives the stored damage and radius, the owner, a cosmetic
 * palette and a damage source. The hit flag, charge, stored damage and stored radius are synced
 * entity data, and outside callers set the last three. The effect spawns at most once per
 * instance, guarded by effectSpawned. An entity hit spawns it at once; a block hit does not spawn
 * it directly, and remove spawns it when the bolt is finally removed. detonate triggers the same
 * effect from outside with the caller's damage source.
 */
package com.github.ixrotro.trnightmare.entity.projectile;

import com.github.ixrotro.trnightmare.entity.mysticism.NuclearFlameEffectEntity;
import com.github.ixrotro.trnightmare.feature.cosmetic.SpellCosmetics;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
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
import net.minecraft.sounds.SoundSource;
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

public class NuclearFlameProjectile extends FireBoltProjectile {
    /**
     * Set on any impact or detonation; tick, remove and hasHit all read this flag.
     */
    private static final EntityDataAccessor<Boolean> DATA_HIT =
            SynchedEntityData.defineId(NuclearFlameProjectile.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_CHARGE =
            SynchedEntityData.defineId(NuclearFlameProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_STORED_DAMAGE =
            SynchedEntityData.defineId(NuclearFlameProjectile.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_STORED_RADIUS =
            SynchedEntityData.defineId(NuclearFlameProjectile.class, EntityDataSerializers.FLOAT);

    /**
     * Server-side count of ticks since the hit flag was set. It is neither saved nor synced.
     */
    private int hitTimer = 0;
    /**
     * Neither synced nor saved, so this once-only guard lasts only for this entity instance.
     */
    private boolean effectSpawned = false;

    public DamageSource getDamageSource() {
        return TensuraDamageTypes.getEntityDamageSource(this.level(), NightmareDamageTypes.NUCLEAR, this);
    }

    public NuclearFlameProjectile(EntityType<? extends NuclearFlameProjectile> entityType, Level level) {
        super(entityType, level);
        this.setImpactParticleCount(8);
    }

    public NuclearFlameProjectile(Level levelIn, LivingEntity shooter) {
        this(NightmareEntityTypes.NUCLEAR_FLAME.get(), levelIn);
        this.setOwner(shooter);
    }

    public void setCharge(int charge) { this.entityData.set(DATA_CHARGE, charge); }
    public int getCharge() { return this.entityData.get(DATA_CHARGE); }
    public void setStoredDamage(float damage) { this.entityData.set(DATA_STORED_DAMAGE, damage); }
    public float getStoredDamage() { return this.entityData.get(DATA_STORED_DAMAGE); }
    public void setStoredRadius(float radius) { this.entityData.set(DATA_STORED_RADIUS, radius); }
    public float getStoredRadius() { return this.entityData.get(DATA_STORED_RADIUS); }
    public boolean hasHit() { return Boolean.TRUE.equals(this.entityData.get(DATA_HIT)); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HIT, false);
        // The defaults are charge 1, stored damage 0 and radius 5; these values are used as-is if
        // the setters are never called.
        builder.define(DATA_CHARGE, 1);
        builder.define(DATA_STORED_DAMAGE, 0.0F);
        builder.define(DATA_STORED_RADIUS, 5.0F);
    }

    private void spawnEffectEntity(DamageSource damageSourceOverride) {
        // Client copies never spawn the effect, and any call after a successful spawn returns
        // here.
        if (level().isClientSide || effectSpawned) return;
        NuclearFlameEffectEntity effect = new NuclearFlameEffectEntity(
                NightmareEntityTypes.NUCLEAR_FLAME_EFFECT.get(), level());
        effect.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        // 70 ticks is 3.5 seconds at the standard 20 ticks per second.
        effect.setLifeTicks(70);
        effect.setStoredDamage(getStoredDamage());
        effect.setExplosionRadius(getStoredRadius());
        if (getOwner() instanceof LivingEntity le) {
            effect.setOwner(le);
            // The palette and owner are only set when the owner is a living entity.
            effect.setPalette(SpellCosmetics.get(le, SpellCosmetics.Spell.NUCLEAR_FLAME));
        }
        // A null override, as on normal impacts, falls back to this projectile's own nuclear
        // damage source.
        effect.setDamageSource(damageSourceOverride != null ? damageSourceOverride : getDamageSource());
        level().addFreshEntity(effect);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 6.0F, 0.45F);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.HOSTILE, 6.0F, 0.6F);
        // The flag is set after the spawn and sounds, and the guard at the top then blocks every
        // later call.
        effectSpawned = true;
    }

    @Override
    protected void onHitEntity(@NotNull EntityHitResult result) {
        // Marks the hit and stops all motion, collision and gravity, so the bolt stays at the
        // impact point.
        this.entityData.set(DATA_HIT, true);
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        this.setNoGravity(true);
        super.onHitEntity(result);
        spawnEffectEntity(null);
        // Event id 3 is also the id that handleEntityEvent reacts to below.
        if (!level().isClientSide) level().broadcastEntityEvent(this, (byte)3);
    }

    @Override
    protected void onHitBlock(@NotNull BlockHitResult pResult) {
        this.entityData.set(DATA_HIT, true);
        if (!level().isClientSide) level().broadcastEntityEvent(this, (byte)3);
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        this.setNoGravity(true);

        // Fire is placed only on the server, only when shouldGrief allows it, and only in an empty
        // block on the struck face's side. It also requires that the pre-grief event does not
        // return false; after placing it, the post-grief event is fired.
        if (!level().isClientSide && this.shouldGrief()) {
            BlockPos pos = pResult.getBlockPos().relative(pResult.getDirection());
            if (this.level().isEmptyBlock(pos)) {
                if(!TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(this.getSkill(), this.level(), this.getOwner(), (double)pos.getX(), (double)pos.getY(), (double)pos.getZ()).isFalse()) {
                    this.level().setBlockAndUpdate(pos, BaseFireBlock.getState(this.level(), pos));
                    TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(this.getSkill(), this.level(), this.getOwner(), (double)pos.getX(), (double)pos.getY(), (double)pos.getZ());
                }
            }
        }
        // Unlike onHitEntity, this does not spawn the effect; it comes from remove once the bolt
        // is removed.
        super.onHitBlock(pResult);
    }

    @Override
    public void tick() {
        super.tick();
        // Counts only after a hit: hitTimer reaches 21 on the 21st server tick after the hit, and
        // that tick discards the bolt.
        if (!level().isClientSide && Boolean.TRUE.equals(this.entityData.get(DATA_HIT))) {
            hitTimer++;
            if (hitTimer > 20) this.discard();
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        super.handleEntityEvent(id);
        // Only the server-side copy sets the flag from this event; clients receive the value
        // through the synced data.
        if (id == 3 && !level().isClientSide) this.entityData.set(DATA_HIT, true);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // While hitTimer is between 1 and 20, every removal request is ignored, so the bolt
        // lingers at the impact point. A removal in the same tick as the hit (hitTimer 0) or after
        // tick 20 goes through.
        if (Boolean.TRUE.equals(this.entityData.get(DATA_HIT)) && hitTimer > 0 && hitTimer <= 20) return;
        // Spawns the effect for a hit bolt that never spawned one, such as after a block hit, just
        // before the entity is removed.
        if (!level().isClientSide && Boolean.TRUE.equals(this.entityData.get(DATA_HIT)) && !effectSpawned) {
            spawnEffectEntity(null);
            level().broadcastEntityEvent(this, (byte)3);
        }
        super.remove(reason);
    }

    public void detonate(DamageSource externalSource) {
        // Client calls do nothing; on the server, the effect uses the caller's damage source
        // instead of this bolt's own.
        if (level().isClientSide) return;
        this.entityData.set(DATA_HIT, true);
        level().broadcastEntityEvent(this, (byte)3);
        spawnEffectEntity(externalSource);
        // The discard passes through remove, which ignores it if hitTimer is between 1 and 20.
        // Otherwise effectSpawned is already true there, so no second effect is spawned.
        this.discard();
    }

    public ResourceLocation getTexture() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/nuclearflame.png");
    }

    public Optional<SoundEvent> hitSound() {
        return Optional.of(SoundEvents.GENERIC_EXPLODE.value());
    }
}
