/*
 * Non-living entity that trap places on a victim; each server tick it pins that victim at its
 * position and removes itself once the victim dies, changes level or is more than 6 blocks away.
 * Health drains by maxHealth / hold per tick, so an undisturbed cocoon lasts about hold ticks, and
 * hurt takes more off; whichever path reaches zero calls release, which plays effects, strips the
 * webbed effect and discards the cocoon. Integrity and the last hit tick are synced so the client
 * can show wear and a short shake. Victim and owner are plain references and shouldBeSaved returns
 * false, so a cocoon is not kept across a save.
 */
package com.github.ixrotro.trnightmare.entity.hell;

import com.github.ixrotro.trnightmare.config.mob.HellBossConfig;
import com.github.ixrotro.trnightmare.registry.entity.HellBossRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cocoon that holds its victim in place, keeps them webbed and, while its owner lives, hurts them
 * with steel threads. Its health drains over time, faster while the victim burns, and it can be torn
 * open by damage; the victim's own blows and fire count extra.
 */
public class SilkCocoonEntity extends Entity {
    /**
     * Remaining health as a fraction from 0 to 1.
     */
    private static final EntityDataAccessor<Float> INTEGRITY =
            SynchedEntityData.defineId(SilkCocoonEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Tick of the last hit; the -100 default keeps shake at 0 until the first hit.
     */
    private static final EntityDataAccessor<Integer> SHAKE =
            SynchedEntityData.defineId(SilkCocoonEntity.class, EntityDataSerializers.INT);

    @Nullable
    private LivingEntity victim;
    @Nullable
    private LivingEntity owner;
    private float health = 160;
    private float maxHealth = 160;
    /**
     * Ticks an undisturbed cocoon lasts; also the divisor for the per-tick drain.
     */
    private int hold = 140;

    public SilkCocoonEntity(EntityType<? extends SilkCocoonEntity> type, Level level) {
        super(type, level);
        this.blocksBuilding = true;
    }

    /**
     * Seals {@code victim}; returns false when the victim is dead, taller than 3 blocks, riding
     * something, or already held by a cocoon.
     */
    public static boolean trap(ServerLevel level, @Nullable LivingEntity owner, LivingEntity victim) {
        if (!victim.isAlive() || victim.getBbHeight() > 3 || victim.isPassenger()) return false;
        // Looks for cocoons within 2 blocks of the victim's box and compares victims by reference,
        // so the same entity is never sealed twice.
        for (SilkCocoonEntity other : level.getEntitiesOfClass(SilkCocoonEntity.class,
                victim.getBoundingBox().inflate(2))) {
            if (other.victim == victim) return false;
        }
        HellBossConfig cfg = HellBossConfig.get();
        SilkCocoonEntity cocoon = new SilkCocoonEntity(HellBossRegistration.SILK_COCOON.get(), level);
        cocoon.moveTo(victim.getX(), victim.getY(), victim.getZ(), victim.getYRot(), 0);
        cocoon.victim = victim;
        cocoon.owner = owner;
        // Without config, health is 160 and hold 140; configured values are clamped to at least 1
        // and 20.
        cocoon.maxHealth = (float) Math.max(1, cfg == null ? 160 : cfg.cocoonHealth);
        cocoon.health = cocoon.maxHealth;
        cocoon.hold = Math.max(20, cfg == null ? 140 : cfg.cocoonTicks);
        level.addFreshEntity(cocoon);
        victim.setDeltaMovement(Vec3.ZERO);
        // Webbed lasts 20 ticks; tick renews it every 10 ticks so it does not lapse while the
        // victim is held.
        victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED), 20, 0), owner);
        cocoon.playSound(SoundEvents.WOOL_PLACE, 2, 0.6F);
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(INTEGRITY, 1F);
        builder.define(SHAKE, -100);
    }

    public float integrity() {
        return entityData.get(INTEGRITY);
    }

    /**
     * 1 right after a hit, fading linearly to 0 over 8 ticks: 4 ticks later it is 0.5.
     */
    public float shake(float partial) {
        float since = tickCount - entityData.get(SHAKE) + partial;
        return since < 0 || since > 8 ? 0 : 1 - since / 8;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        LivingEntity held = victim;
        // 36 is 6 blocks squared; a cocoon with no victim is removed on its first tick.
        if (held == null || !held.isAlive() || held.level() != level() || held.distanceToSqr(this) > 36) {
            discard();
            return;
        }

        if (held instanceof ServerPlayer player) {
            // players are teleported so their client follows the position change
            if (player.distanceToSqr(this) > 0.04) player.teleportTo(getX(), getY(), getZ());
        } else {
            held.setPos(getX(), getY(), getZ());
        }
        held.setDeltaMovement(Vec3.ZERO);
        // Makes the server send the zeroed velocity to the victim's client.
        held.hurtMarked = true;

        if (tickCount % 10 == 0) {
            held.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED), 20, 0), owner);
        }

        // Once per second, at tick offset 10, and only while the owner lives; damage is 6 plus 2%
        // of max health, so a victim with 100 max health takes 8.
        if (tickCount % 20 == 10 && owner != null && owner.isAlive()) {
            held.hurt(TensuraDamageTypes.getEntityDamageSource(level(), TensuraDamageTypes.STEEL_THREAD, owner),
                    6 + held.getMaxHealth() * 0.02F);
        }

        // the cocoon wears down every tick, faster while the victim burns
        health -= maxHealth / hold;
        // A burning victim adds 5% of max health per tick: at 160 health and 140 hold that is
        // about 1.14 + 8 = 9.14 per tick, so the cocoon lasts about 18 ticks.
        if (held.isOnFire()) health -= maxHealth * 0.05F;
        entityData.set(INTEGRITY, Math.max(0, health / maxHealth));
        if (health <= 0) release();
    }

    /**
     * Takes the webbed effect off right away rather than letting its remaining ticks run out.
     */
    private void release() {
        if (level() instanceof ServerLevel level) {
            HellFxEntity.visual(level, 4, position().add(0, 1.1, 0), Vec3.ZERO, 1.6F, 16, 0);
        }
        playSound(SoundEvents.WOOL_BREAK, 2, 0.7F);
        if (victim != null) victim.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED));
        discard();
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // Returning false after removal stops a second release.
        if (level().isClientSide() || isRemoved()) return false;
        Entity attacker = source.getEntity();
        // the owner and its allies cannot damage the cocoon
        if (attacker == owner || attacker instanceof HellBossEntity || HellBossEntity.isHellMinion(attacker)
                || attacker instanceof MothHuskEntity) return false;

        HellBossConfig cfg = HellBossConfig.get();
        float scale = 1F;
        // Scale factors multiply: a fire hit of 5 from the victim with the default struggle of 3
        // removes 5 × 3 × 4 = 60 health.
        if (attacker != null && attacker == victim) {
            // the victim struggling from inside tears it open faster
            scale = (float) (cfg == null ? 3 : cfg.cocoonStruggle);
        }
        if (source.is(DamageTypeTags.IS_FIRE)) {
            // fire burns through silk quickly
            scale *= 4F;
        }
        // Hits under 4 count as 4, so even weak blows wear the cocoon down.
        health -= Math.max(4, amount) * scale;
        entityData.set(SHAKE, tickCount);
        this.playSound(SoundEvents.WOOL_HIT, 1.5F, 0.6F + random.nextFloat() * 0.2F);
        if (health <= 0) {
            release();
        }
        return true;
    }

    @Override
    public boolean isPickable() {
        // Pickable so it can be aimed at and hit, yet nothing collides with it.
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Nothing is stored, since victim and owner are live references that could not be restored.
     */
    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
