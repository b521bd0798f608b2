/*
 * Single-use area strike. The owner constructor places the entity at its owner, rolls a 1% chance
 * for the stronger variant, and on the server damages nearby living entities other than the owner.
 * It then plays the matching sound and discards itself. The type-only constructor does none of
 * this; tick and hurt only cap the lifetime and refuse damage.
 */
package com.github.ixrotro.trnightmare.main.entity.barrier;

import com.github.ixrotro.trnightmare.registry.main.NightmareEntity;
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
    private boolean isBlackFlash;

    public BlackFlashEntity(Level level, LivingEntity owner, float apUsed, boolean mastered) {
        this(NightmareEntity.BLACK_FLASH.get(), level);
        this.setOwner(owner);
        this.setPos(owner.position());
        this.setNoGravity(true);

        // nextFloat is in [0, 1), so <= 0.01 passes about one roll in a hundred.
        this.isBlackFlash = calculateBlackFlash();

        if (!level.isClientSide) {
            // Damage is apUsed over 5 for the strong variant and over 10 otherwise, rounded half
            // up: apUsed 25 gives 5 or 3 (2.5 rounds to 3).
            int baseDamage = isBlackFlash
                    ? Math.round(apUsed / (mastered ? 5f : 5f))
                    : Math.round(apUsed / 10f);

            dealDamage(baseDamage);

            if (isBlackFlash) playBlackFlashFX();
            else playNormalPunchFX();

            this.discard();
        }
    }

    public BlackFlashEntity(EntityType<? extends BlackFlashEntity> entityType, Level level) {
        super(entityType, level);
    }

    private boolean calculateBlackFlash() {
        return this.random.nextFloat() <= 0.01f;
    }

    private void dealDamage(int damage) {
        Entity owner = this.getOwner();
        // Without an owner there is nothing to exclude and no damage source to build, so nobody is
        // hit.
        if (owner == null) return;

        // Reach is the entity's own box grown by 2.5 blocks on every side around the owner's
        // position.
        AABB area = this.getBoundingBox().inflate(2.5);
        DamageSource source = NightmareDamageSources.nuclearDamage(owner);

        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != owner)) {
            target.hurt(source, (float) damage);
        }
    }

    private void playBlackFlashFX() {
        playFX("blackflashexport", 0f, 1.0f, 0f);
        playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 3.0f, 1.0f);
    }

    private void playNormalPunchFX() {
        playFX("trnightmare:impact", 0f, 0.5f, 0f);
        playSound(SoundEvents.PLAYER_ATTACK_STRONG, 2.0f, 0.9f);
    }

    // No particle effects are spawned
    private void playFX(String fxName, float offsetX, float offsetY, float offsetZ) {

    }

    @Override
    public void tick() {
        super.tick();
        // Removed on the server once past tick 3.
        if (this.tickCount > 3 && !this.level().isClientSide) this.discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }


}
