package com.github.ixrotro.trnightmare.entity.projectile;

import com.github.ixrotro.trnightmare.ability.magic.nihile.ForbiddenMagic;
import com.github.ixrotro.trnightmare.network.play2client.ForbiddenFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Forbidden bolt built on {@link TensuraFlyingProjectile}:
 *
 *  - {@code flyingParticles} is a no-op.
 *
 *  - {@code hitParticles} sends a {@link ForbiddenFxPacket} and plays the impact
 *    sounds instead of spawning particles.
 */
public class ForbiddenProjectile extends TensuraFlyingProjectile {
    /**
     * NBT key that lets the core damage flag survive a save and reload.
     */
    private static final String TAG_CORE_DAMAGE = "trnightmare_core_damage";

    /** When set, hits also apply the core damage effect. */
    private boolean coreDamage;
    /** Only broadcast the impact effect once. */
    private boolean impacted;
    /** Target chest for the impact effect; {@link #hitParticles} does not receive the entity. */
    private Vec3 heart;

    public ForbiddenProjectile(EntityType<? extends ForbiddenProjectile> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    public void setCoreDamage(boolean coreDamage) {
        this.coreDamage = coreDamage;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean(TAG_CORE_DAMAGE, this.coreDamage);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as false, so older saves load without core damage.
        this.coreDamage = tag.getBoolean(TAG_CORE_DAMAGE);
    }

    @Override
    protected boolean dealDamage(Entity target) {
        // heart sits at 65% of the target's height above its feet; a 1.8-tall target gives 1.17.
        // It stays null when no living target was hit.
        if (target instanceof LivingEntity lTarget) {
            // Captured before the hit lands
            this.heart = lTarget.position().add(0, lTarget.getBbHeight() * 0.65, 0);
            // Spiritual damage from the secondary value is added on top of the normal hit from
            // super.dealDamage.
            TensuraDamageHelper.directSpiritualHurt(lTarget, this.getOwner(), this.getSecondaryDamage());
            if (this.coreDamage) {
                // The config duration is multiplied by 20 to get ticks, so 5 gives 100 ticks, at
                // amplifier 1.
                TensuraMobEffect.addEffect(lTarget, new MobEffectInstance(NightmareMobEffects.CORE_DAMAGE,
                        ForbiddenMagic.CONFIG.coreDuration * 20, 1), this, this.getSkill().getSkill());
            }
        }
        // Runs for every target, so non-living targets still take the base hit.
        return super.dealDamage(target);
    }

    public void flyingParticles() {
        // no-op
    }

    public void hitParticles(double x, double y, double z) {
        // One broadcast per bolt, server side only.
        if (this.impacted || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        this.impacted = true;
        // seed keyed to the bolt's entity id and the game time
        long seed = this.getId() * 977L + level.getGameTime();
        // travel direction, falling back to the look angle when nearly still
        Vec3 dir = this.getDeltaMovement().lengthSqr() > 1.0E-6
                ? this.getDeltaMovement().normalize()
                : this.getLookAngle();
        // Falls back to the hit coordinates when no living target recorded a heart position, for
        // example on a block hit.
        Vec3 at = this.heart != null ? this.heart : new Vec3(x, y, z);
        // An owner id of -1 marks a bolt with no owner. For the seed, entity id 12 at game time
        // 1000 gives 12 * 977 + 1000 = 12724.
        ForbiddenFxPacket.send(level, at, new ForbiddenFxPacket(3, this.getOwner() == null ? -1 : this.getOwner().getId(),
                at, dir, 0, seed));
        // The sounds play at the hit point, not at the heart position.
        level.playSound(null, x, y, z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.6F);
        level.playSound(null, x, y, z, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.PLAYERS, 0.6F, 0.7F);
    }

    public DamageSource getDamageSource() {
        return TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.DARKNESS_ELEMENTAL, this);
    }
}
