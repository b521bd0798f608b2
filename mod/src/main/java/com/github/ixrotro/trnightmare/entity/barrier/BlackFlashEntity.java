/*
 * A single-use punch hit. The owner-based constructor rolls for a rare black flash, damages the
 * living entities around the owner's position once on the server, plays the matching effect and
 * then discards itself. The type-only constructor builds a bare instance, which tick removes on
 * the server after three ticks. The entity cannot be hurt.
 */
package com.github.ixrotro.trnightmare.entity.barrier;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;

import io.github.manasmods.tensura.entity.TensuraProjectile;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class BlackFlashEntity extends TensuraProjectile {
    /**
     * Rolled once in the constructor; it picks both the damage divisor and which effect is played.
     */
    private boolean isBlackFlash;

    public BlackFlashEntity(Level level, LivingEntity owner, float apUsed, boolean mastery) {
        this(NightmareEntityTypes.BLACK_FLASH.get(), level);
        this.setOwner(owner);
        // Must come before dealDamage, because the hit area is built from this entity's bounding
        // box at this position.
        this.setPos(owner.position());
        this.setNoGravity(true);
        this.isBlackFlash = this.calculateBlackFlash();

        if (!level.isClientSide) {
            // On a black flash the damage is AP over 5, otherwise AP over 10, rounded: 100 AP
            // gives 20 or 10.
            int baseDamage = isBlackFlash ? Math.round(apUsed / (mastery ? 5.0F : 5.0F)) : Math.round(apUsed / 10.0F);
            dealDamage(baseDamage);

            if (isBlackFlash)
                playBlackFlashFX();
            else
                playNormalPunchFX();

            this.discard();
        }
    }

    public BlackFlashEntity(EntityType<? extends BlackFlashEntity> entityType, Level level) {
        super((EntityType<? extends TensuraProjectile>) entityType, level);
    }

    private boolean calculateBlackFlash() {
        // nextFloat is in [0, 1), so this is true about one time in a hundred.
        return this.random.nextFloat() <= 0.01f;
    }

    private void dealDamage(int damage) {
        Entity owner = this.getOwner();
        if (owner == null) return;

        // Hits every living entity within 2.5 blocks of the box except the owner; with no owner
        // nothing is damaged.
        AABB area = this.getBoundingBox().inflate(2.5D);
        DamageSource source = NightmareDamageSources.nuclearDamage(owner);

        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, area, e -> e != owner)) {
            target.hurt(source, (float) damage);
        }
    }

    private void playBlackFlashFX() {
        playFX("blackflashexport", 0f, 1f, 0f);
        playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 3.0f, 1.0f);
    }

    private void playNormalPunchFX() {
        playFX("trnightmare:impact", 0f, 0.5f, 0f);
        playSound(SoundEvents.PLAYER_ATTACK_STRONG, 2.0f, 0.9f);
    }

    // Visual effects are currently not emitted.
    private void playFX(String fxName, float x, float y, float z) {
    }

    @Override
    public void tick() {
        super.tick();

        // Removes instances that the constructor did not discard, such as client-side copies,
        // after three ticks.
        if (this.tickCount > 3 && !this.level().isClientSide) {
            this.discard();
        }
    }

    @Override
    public boolean hurt(DamageSource pSource, float pAmount) {
        return false;
    }
}
