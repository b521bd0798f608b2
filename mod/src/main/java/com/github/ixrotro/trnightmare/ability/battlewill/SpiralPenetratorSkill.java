/*
 * Implements a charge-and-release unarmed strike. A server-side press resets the PowerScale tag to
 * zero. Each held tick that lands on a multiple of chargeStepTicks raises it by one, as long as it
 * is below the configured maximum and energy remains. Release reads the value, clears it,
 * teleports the caster beside the target and deals attack damage scaled by that value. The charge
 * lives in the skill instance's tag, so press, hold and release share it across calls. Holding a
 * weapon at press, during the hold or at release stops the move.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Spiral Penetrator — Battlewill skill that charges up while the key is held.
 * Holding accumulates PowerScale, one step per configured number of ticks, up to the configured maximum.
 * Release to dash to the target and strike with damage scaled by the charged power.
 *
 * Only usable without a weapon in hand.
 *
 * Fully config-driven via NightmareBattlewillConfig.SpiralPenetrator.
 */
public class SpiralPenetratorSkill extends Battlewill {
    /**
     * Static, so every instance of this skill reads the same config section, fetched once when the
     * class initialises.
     */
    private static final NightmareBattlewillConfig.SpiralPenetrator CONFIG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).SpiralPenetrator;

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A negative mastery selects learningAuraCost; any other mastery uses the per-PowerScale
        // cost.
        if (instance.getMastery() < 0.0) return CONFIG.learningAuraCost;
        return CONFIG.auraCostPerPowerScale;
    }

    // ------------------------------------------------------------------------
    // Hold / Release
    // ------------------------------------------------------------------------

    /** Start charging. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Charge state is only written on the server; a client-side press returns before touching
        // the tag.
        if (entity.level().isClientSide()) return;
        if (BattlewillHelper.hasWeaponInHand(entity)) return;

        // Zeroing here discards any charge left from an earlier hold, and markDirty flags the
        // instance as changed.
        instance.getOrCreateTag().putInt("PowerScale", 0);
        instance.markDirty();
    }

    /** Charge up. Called each tick while held. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Drawing a weapon mid-hold wipes the charge, so a later release reads PowerScale 0 and
        // returns early.
        if (BattlewillHelper.hasWeaponInHand(entity)) {
            clearCharge(instance);
            return false;
        }

        // chargeStepTicks must be positive, or the modulo throws. With chargeStepTicks 10, steps
        // happen at heldTicks 10, 20, 30 and so on; tick 0 is excluded, so the first step needs a
        // full interval.
        if (heldTicks > 0 && heldTicks % CONFIG.chargeStepTicks == 0) {
            int current = instance.getOrCreateTag().getInt("PowerScale");
            // Charging stalls, without clearing, at maxPowerScale or when energy runs out; the
            // stored value stays for release.
            if (current < CONFIG.maxPowerScale && !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                int next = current + 1;
                instance.getOrCreateTag().putInt("PowerScale", next);
                instance.markDirty();

                if (entity instanceof Player player) {
                    // Red marks a full charge, dark green a partial one.
                    ChatFormatting color = next >= CONFIG.maxPowerScale
                            ? ChatFormatting.RED
                            : ChatFormatting.DARK_GREEN;
                    // The overlay flag true shows the message above the hotbar with current step,
                    // maximum and the damage that release would deal, truncated to an int.
                    player.displayClientMessage(
                            Component.translatable(
                                    "trnightmare.skill.spiral_penetrator.hud.charge",
                                    next,
                                    CONFIG.maxPowerScale,
                                    (int) getScaledDamage(entity, next))
                                    .setStyle(Style.EMPTY.withColor(color)),
                            true);
                }
            }
        }
        // Returns true even on ticks with no step so the hold keeps going.
        return true;
    }

    /** Release: dash to the target and strike with the charged power. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // The power is read before clearing, so every exit below leaves PowerScale at 0 and a
        // failed release still consumes the charge.
        int power = instance.getOrCreateTag().getInt("PowerScale");
        clearCharge(instance);

        // Releasing before the first step gives power 0, which does nothing.
        if (power <= 0 || entity.level().isClientSide()) return;
        if (BattlewillHelper.hasWeaponInHand(entity)) return;

        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // Max range scales with power scale.
        double dashRange = 2.0 + power * 1.5;
        // Range grows with charge: power 4 gives 2 + 4 × 1.5 = 8 blocks.
        LivingEntity target = BattlewillHelper.getTarget(entity, dashRange);
        if (target == null || target == entity || !target.isAlive() || target.isAlliedTo(entity)) return;

        // Dash to just short of the target, on the caster's side.
        Vec3 source = entity.position();
        // Only the horizontal offset is kept. If the target is straight above or below, the look
        // direction is used instead. If that is vertical too, +Z is used, so normalize never sees
        // a zero vector.
        Vec3 toTarget = target.position().subtract(source).multiply(1.0, 0.0, 1.0);
        if (toTarget.lengthSqr() <= 1.0e-6) toTarget = entity.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (toTarget.lengthSqr() <= 1.0e-6) toTarget = new Vec3(0.0, 0.0, 1.0);
        Vec3 direction = toTarget.normalize();
        // Stands 1.1 blocks short of the target on the approach side and at the target's height.
        // For example, a caster at (0,0,0) and a target at (5,3,0) give direction (1,0,0), so the
        // caster lands at (3.9,3,0).
        Vec3 dashPos = target.position().subtract(direction.scale(1.1));
        entity.teleportTo(dashPos.x, target.getY(), dashPos.z);

        // Sonic particle trail along the dash path.
        Vec3 sourceToTarget = target.position().subtract(source);
        // Uses the position captured before the teleport, so the trail covers the distance
        // actually travelled.
        if (sourceToTarget.lengthSqr() > 1.0e-6) {
            Vec3 step = sourceToTarget.normalize();
            // One particle per whole block, excluding both ends: a distance of 5.7 gives particles
            // at 1 to 4 blocks.
            for (int i = 1; i < (int) Math.floor(sourceToTarget.length()); ++i) {
                Vec3 particlePos = source.add(step.scale(i));
                TensuraParticleHelper.spawnServerParticles(
                        entity.level(),
                        TensuraParticleUtils.getColorlessSonic(0.75f, 1.5f),
                        particlePos.x, particlePos.y + 0.5, particlePos.z);
            }
        }

        // Deal damage.
        float damage = getScaledDamage(entity, power);
        // Resetting invulnerableTime lets the hit land even if the target was just damaged.
        target.invulnerableTime = 0;
        // The cloud burst appears only when hurt reports that damage was applied.
        if (target.hurt(createSource(instance, entity, DamageTypes.MOB_ATTACK, mode), damage)) {
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CLOUD, 1.0);
        }

        // Cast sound + swing animation.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
        entity.swing(InteractionHand.MAIN_HAND, true);

        // Only reached after a strike attempt; every earlier return leaves the skill off cooldown.
        instance.setCoolDown(CONFIG.cooldownSeconds, mode);
    }

    private static void clearCharge(ManasSkillInstance instance) {
        instance.getOrCreateTag().putInt("PowerScale", 0);
        instance.markDirty();
    }

    /**
     * Attack damage × multiplier × power: attack 6, multiplier 0.5 and power 4 give 12.
     */
    private static float getScaledDamage(LivingEntity entity, int power) {
        return (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE)
                * CONFIG.damageMultiplierPerPowerScale * power);
    }
}
