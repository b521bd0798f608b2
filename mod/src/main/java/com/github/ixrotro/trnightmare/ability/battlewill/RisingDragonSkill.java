/*
 * Implements an uppercut art in two stages. A key press checks the target, cooldown and aura,
 * commits the cooldown and mastery, then has ArtServerTicker run the actual hit after a windup.
 * The delayed strike re-checks the target and deals damage scaled by attack. For targets that are
 * not bosses and can be moved, it also launches them and registers a juggle with the ticker. While
 * that juggle is active, onDamageEntity boosts the owner's further hits on the target and lifts it
 * again, so the ticker's juggle state links the strike to later damage.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillArtsConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Rising Dragon — an upward punch, struck after a short windup, that launches the target into a
 * juggle state. While juggled, every hit you land on that target deals bonus damage and keeps
 * them airborne. The juggle state is tracked by {@link ArtServerTicker}.
 */
public class RisingDragonSkill extends Battlewill {

    private static NightmareBattlewillArtsConfig.RisingDragon cfg() {
        return ArtSupport.cfg().RisingDragon;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ArtSupport.icon("rising_dragon");
    }

    @Override
    public double getAuraCost(LivingEntity livingEntity, ManasSkillInstance instance, int mode) {
        // A negative mastery means the skill is still being learned, which uses the separate
        // learning cost.
        return instance.getMastery() < 0 ? cfg().learningAuraCost : cfg().auraCost;
    }

    @Override
    public double getMagiculeCost(LivingEntity livingEntity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only the server picks targets and schedules the strike.
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;

        NightmareBattlewillArtsConfig.RisingDragon c = cfg();
        LivingEntity target = BattlewillHelper.getTarget(entity, c.reach);
        if (target == null || !ArtSupport.validTarget(entity, target)) return;
        if (EnergyHelper.isOutOfEnergy(entity, getAuraCost(entity, instance, mode), 0)) return;

        ArtSupport.playClip(entity, "rising_dragon");
        // Cooldown and mastery are committed at the press, so a strike that later fails its checks
        // still uses up the cooldown.
        instance.setCoolDown(c.cooldownSeconds, mode);
        instance.addMasteryPoint(entity);
        instance.markDirty();

        // The target is captured now, but strike runs windupTicks later and must check it again.
        ArtServerTicker.schedule(level, c.windupTicks, () -> strike(instance, entity, target, mode));
    }

    private void strike(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, int mode) {
        NightmareBattlewillArtsConfig.RisingDragon c = cfg();
        if (!entity.isAlive() || !target.isAlive() || target.level() != entity.level()) return;
        // Reach is widened by half the target's width plus one block to allow for movement during
        // the windup. For example, reach 3 and width 0.6 give 4.3, which is compared squared
        // (18.49) against distanceToSqr.
        double reach = c.reach + target.getBbWidth() * 0.5 + 1.0;
        if (entity.distanceToSqr(target) > reach * reach) return;

        float damage = (float) (c.baseDamage + c.attackMultiplier * ArtSupport.attack(entity));
        // Clearing the invulnerability window lets this hit land even if the target was hurt
        // moments ago.
        target.invulnerableTime = 0;
        target.hurt(createSource(instance, entity, DamageTypes.MOB_ATTACK, mode), damage);

        // Launch upward into a juggle state (skipped for bosses / immovable targets).
        if (!ArtSupport.isBoss(target) && !ArtSupport.noForcedMove(target)) {
            Vec3 v = target.getDeltaMovement();
            target.setDeltaMovement(v.x * 0.3, c.launchVelocity, v.z * 0.3);
            // hurtMarked makes the server send the changed velocity to the client.
            target.hurtMarked = true;
            ArtServerTicker.juggle(entity, target, c.juggleTicks);
        }

        // Only the horizontal direction to the target is kept; when it is shorter than about 0.01
        // blocks, the look vector replaces it so normalize never gets a near-zero vector.
        Vec3 fwd = target.position().subtract(entity.position()).multiply(1, 0, 1);
        ArtSupport.fx(entity, 2, target.position(),
                fwd.lengthSqr() < 1.0E-4 ? entity.getLookAngle() : fwd.normalize(), target.getBbHeight());
        entity.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.3f, 0.7f);
        // Firework launch layered on the hit for the rising uppercut.
        entity.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 0.8f, 0.8f);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    /** Hits landed on a target you are juggling deal more damage and keep them airborne. */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        if (owner.level().isClientSide()) return true;
        // Only damage whose source entity is the owner, against a target the owner is juggling, is
        // changed, and every path returns true.
        if (source.getEntity() != owner || !ArtServerTicker.isJuggled(owner, target)) return true;
        NightmareBattlewillArtsConfig.RisingDragon c = cfg();
        // For example, 8 damage with a multiplier of 1.5 becomes 12.
        amount.set(amount.get() * (float) c.juggleMultiplier);
        Vec3 v = target.getDeltaMovement();
        target.setDeltaMovement(v.x * 0.5, c.juggleLift, v.z * 0.5);
        target.hurtMarked = true;
        return true;
    }
}
