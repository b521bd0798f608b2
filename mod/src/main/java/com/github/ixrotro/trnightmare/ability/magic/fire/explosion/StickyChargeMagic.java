package com.github.ixrotro.trnightmare.ability.magic.fire.explosion;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareExplosionMagicConfig;
import com.github.ixrotro.trnightmare.entity.explosion.StickyChargeEntity;
import com.github.ixrotro.trnightmare.network.play2client.ExplosionMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.ExplosionMagicRegistration;
import com.github.ixrotro.trnightmare.registry.magic.FireMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Sticky Charge: a short cast throws a sticky charge; up to the configured number of
 *  charges may be live at once, the oldest detonating when a new one would exceed it.
 *  Holding the key long enough while charges are live detonates all of them.
 */
public class StickyChargeMagic extends AbstractExplosionMagic {

    /**
     * Kept in the skill instance tag so the release of the same press can see that hold detonated.
     */
    private static final String TAG_DETONATED = "StickyChargeDetonated";

    public StickyChargeMagic() {
        super("sticky_charge");
    }

    private static NightmareExplosionMagicConfig.StickyCharge cfg() {
        return config().StickyCharge;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance,
            final int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean canIgnoreCoolDown(final ManasSkillInstance instance, final LivingEntity entity,
            final int mode) {
        if (entity.level() instanceof ServerLevel level && !charges(level, entity.getUUID()).isEmpty()) {
            // With live charges the key is the detonate command, so the cooldown must not block it.
            return true;
        }
        return super.canIgnoreCoolDown(instance, entity, mode);
    }

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity,
            final int heldTicks, final int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        final CompoundTag tag = instance.getOrCreateTag();
        // Tick 0 is a fresh press, so a flag left from an earlier press is cleared.
        if (heldTicks == 0) {
            tag.remove(TAG_DETONATED);
        }
        // Once this press has detonated, holding stops for the rest of it.
        if (tag.getBoolean(TAG_DETONATED)) {
            return false;
        }
        final List<StickyChargeEntity> charges = charges(level, entity.getUUID());
        final boolean cooling = instance.onCoolDown(mode);
        // Detonation ignores cooldown and casting blocks; it only needs live charges and a long
        // enough hold.
        if (!charges.isEmpty() && heldTicks >= cfg().detonateHoldTicks) {
            // Mark the press as a detonation so the release does not also throw.
            tag.putBoolean(TAG_DETONATED, true);
            for (final StickyChargeEntity charge : charges) {
                detonate(level, charge);
            }
            return false;
        }
        // While blocked, keep holding only if there are charges left to detonate.
        if (cooling) {
            return !charges.isEmpty();
        }
        // Casting blocks are checked only on the first tick of the press.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) {
            return !charges.isEmpty();
        }
        final int castTime = getCastingTime(instance, entity);
        if (heldTicks <= castTime) {
            applyCastingVisual(instance, entity, heldTicks, mode);
        }
        // The squish plays once, on the tick the cast completes.
        if (heldTicks == castTime) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
        return true;
    }

    @Override
    public void onRelease(final ManasSkillInstance instance, final LivingEntity entity,
            final int heldTicks, final int keyNumber, final int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        final CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_DETONATED)) {
            tag.remove(TAG_DETONATED);
            return;
        }
        // A release before the cast time throws nothing, so a short tap neither throws nor
        // detonates.
        if (instance.onCoolDown(mode) || heldTicks < getCastingTime(instance, entity)
                || isCastingBlocked(instance, entity)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // Detonate the oldest charges so the new one stays within the cap.
        final NightmareExplosionMagicConfig.StickyCharge c = cfg();
        final List<StickyChargeEntity> standing = charges(level, entity.getUUID());
        // Enough oldest charges go off to leave room for the new one: 3 live with a cap of 3
        // detonates 1; fewer live gives zero or less, so none. A cap below 1 counts as 1.
        final int toDetonate = standing.size() - Math.max(1, c.maxCharges) + 1;
        for (int i = 0; i < toDetonate; ++i) {
            detonate(level, standing.get(i));
        }

        final Vec3 look = entity.getLookAngle();
        final Vec3 eye = entity.getEyePosition();
        final Vec3 spawn = eye.add(look.scale(0.6)).add(0.0, -0.2, 0.0);
        final float peak = instance.isMastered(entity) ? c.masteredDamage : c.damage;
        // The throw carries the caster's horizontal momentum only.
        final Vec3 jus = look.scale(c.throwSpeed).add(entity.getDeltaMovement().multiply(1.0, 0.0, 1.0));
        // Lifetime is configured in seconds and turned into ticks, at least 20.
        StickyChargeEntity.launch(level, entity, spawn, jus, peak, Math.max(1, c.lifetime) * 20, c.gravity);

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 1.0F, 0.6F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SLIME_JUMP_SMALL, SoundSource.PLAYERS, 0.8F, 0.7F);

        instance.addMasteryPoint(entity);
        // The cooldown applies only to throws; canIgnoreCoolDown keeps detonation usable while
        // charges live.
        instance.setCoolDown(c.cooldown, mode);
    }

    // ---------------------------------------------------------------- clustering

    /** Every live charge this caster owns in the level, oldest throw first (entity id
     *  breaks ties). */
    public static List<StickyChargeEntity> charges(final ServerLevel level, final UUID owner) {
        final List<StickyChargeEntity> out = new ArrayList<>();
        for (final StickyChargeEntity charge : level.getEntities(ExplosionMagicRegistration.STICKY_CHARGE.get(),
                c -> c.isAlive() && owner.equals(c.ownerId()))) {
            out.add(charge);
        }
        // Oldest first matters: onRelease detonates from index 0 to free the cap.
        out.sort(Comparator.comparingLong(StickyChargeEntity::thrownAt)
                .thenComparingInt(Entity::getId));
        return out;
    }

    // ---------------------------------------------------------------- detonation

    /** Removes the charge and blows it up: radius damage to enemies of its owner with
     *  0.4 knockback, terrain breaking, burst FX and sound. A charge whose owner is gone
     *  or no longer has this magic only fizzles. */
    public static void detonate(final ServerLevel level, final StickyChargeEntity charge) {
        // An already removed charge is skipped, so detonating it twice has no effect.
        if (charge.isRemoved()) {
            return;
        }
        final LivingEntity owner = charge.owner();
        final Vec3 at = charge.position();
        // The charge is removed before any checks, so it is gone whether it explodes or fizzles.
        charge.discard();
        if (owner == null) {
            fizzleFx(level, at, charge.getId());
            return;
        }
        final ManasSkillInstance instance =
                SkillAPI.getSkillsFrom(owner).getSkill(FireMagics.STICKY_CHARGE.get()).orElse(null);
        if (instance == null) {
            fizzleFx(level, at, charge.getId());
            return;
        }
        final NightmareExplosionMagicConfig.StickyCharge c = cfg();
        DamageSource source = FireMagics.STICKY_CHARGE.get().blastSource(instance, owner, 0, false);

        ExplosionBlasts.blast(level, owner, at, c.radius, charge.damage(), source, 0.4,
                e -> true);
        ExplosionBlasts.terrain(level, owner, at, c.terrainRadius, charge.damage());
        // The FX seed mixes charge id and game time, e.g. id 5 at tick 1000 gives 40595.
        ExplosionBlasts.blastFx(level, owner, at, c.radius, charge.getId() * 7919L + level.getGameTime());
        ExplosionBlasts.boom(level, at, 1.6F, 1.3F);
    }

    /** Removes the charge without an explosion, playing only the fizzle effect. */
    public static void fizzle(final ServerLevel level, final StickyChargeEntity charge) {
        final Vec3 at = charge.position();
        charge.discard();
        fizzleFx(level, at, charge.getId());
    }

    private static void fizzleFx(final ServerLevel level, final Vec3 at, final long id) {
        ExplosionBlasts.fx(level, at, new ExplosionMagicFxPacket(
                8, -1, -1, at, at, 0, 0.5F, id));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS, 0.6F, 1.4F);
    }
}
