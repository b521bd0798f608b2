/*
 * Turns a held cast into a charged nuclear projectile, and a later release detonates that
 * projectile. While the key is held, onHeld writes a charge level into the instance tag under
 * "Charge". The level stays 0 until the cast time passes, then rises one step per
 * chargeTicksPerLevel ticks up to maxChargeLevels, and applyCastingVisual shows it on the HUD. On
 * release, if the tag's "flame" UUID still points to a live projectile on the server, that
 * projectile detonates and no new cast happens. Otherwise, after the cast time and an energy
 * check, a projectile is spawned with damage, radius and size scaled by the charge. Its UUID is
 * stored under "flame" and the charge is reset to 0. getMagiculeCost also reads "Charge", so the
 * cost grows with it.
 */
package com.github.ixrotro.trnightmare.main.magic.nuclear;

import com.github.ixrotro.trnightmare.main.entity.projectile.NuclearFlameProjectile;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.race.demon.DaemonLordRace;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

// TODO: This implementation doesn't accomodate use of two nuclear flames.
public class NuclearFlameMagic extends NuclearMagic {

    // ================== CHARGING SCALING ==================

    /** Scales blast radius linearly with charge level, clamped to the max charge level. */
    private float getScaledRadius(int charge) {
        // Charge is clamped to at least 1 and at most maxChargeLevels before the 16-block step is
        // applied. With a max of 5, charge 0 gives 16, charge 3 gives 48 and charge 9 gives 80.
        int clampedCharge = Math.max(1, Math.min(charge, DefaultConfig().NuclearFlame.maxChargeLevels));
        return 16.0f * clampedCharge;
    }

    /** Scales projectile rendering size with charge level */
    private float getScaledProjectileSize(int charge) {
        // Charge 0 and 1 both give 3.0, and each further level adds 0.5, so charge 5 gives 5.0.
        // There is no upper clamp here; the charge stored by onHeld is already capped.
        return 3.0f + (Math.max(1, charge) - 1) * 0.5f;
    }

    // ================== SKILL CONFIG ==================

    /** Default cast time in ticks, taken from the config. */
    public int getDefaultCastTime() {
        // The config value is in seconds; multiplying by 20 converts it to ticks.
        return DefaultConfig().NuclearFlame.castTime * 20;
    }

    /**
     * Each of the eight branches reads a separate config value in seconds and multiplies it by 20.
     * Whether the entity counts as isTerraria picks the daemon set or the normal set. Mastery and
     * a toggled Chant Annulment then pick one of four values within that set.
     */
    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        // Cast time depends on being a Daemon Lord, mastery and a toggled Chant Annulment.
        var isTerraria = RaceAPI.getRaceFrom(entity).getRace()
                .map(race -> race.getRace() instanceof DaemonLordRace).orElse(false);
        boolean isMastered = instance.isMastered(entity);
        boolean hasChantAnnulment = SkillUtils.isSkillToggled(entity, ExtraSkills.CHANT_ANNULMENT.get());
        int castTimeTicks;
        if (isTerraria) {
            if (isMastered && hasChantAnnulment) {
                castTimeTicks = DefaultConfig().NuclearFlame.daemonCastTimeBoth * 20;
            } else if (isMastered) {
                castTimeTicks = DefaultConfig().NuclearFlame.daemonCastTimeMastered * 20;
            } else if (hasChantAnnulment) {
                castTimeTicks = DefaultConfig().NuclearFlame.daemonCastTimeAnnuled * 20;
            } else {
                castTimeTicks = DefaultConfig().NuclearFlame.daemonCastTime * 20;
            };
        } else {
            if (isMastered && hasChantAnnulment) {
                castTimeTicks = DefaultConfig().NuclearFlame.castTimeBoth * 20;
            } else if (isMastered) {
                castTimeTicks = DefaultConfig().NuclearFlame.castTimeMastered * 20;
            } else if (hasChantAnnulment) {
                castTimeTicks = DefaultConfig().NuclearFlame.castTimeAnnuled * 20;
            } else {
                castTimeTicks = DefaultConfig().NuclearFlame.castTime * 20;
            }

        };
        return castTimeTicks;
    }

    /**
     * Uses the shared aspectual masteryHigh value as the mastery cap.
     */
    @Override
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryHigh;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Reads the charge that onHeld stores; it is 0 during the fixed cast phase and again after
        // a cast resets it.
        int charge = instance.getOrCreateTag().getInt("Charge");
        // A charge of 0 is billed as 1, and charge 4 costs four times the configured magiculeCost.
        return Math.max(1, charge) * DefaultConfig().NuclearFlame.magiculeCost;
    }

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    /**
     * An entity with no resolvable race falls through orElse to false.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Can only be learned by a Daemon Lord
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(race -> race.getRace() instanceof DaemonLordRace)
                .orElse(false);
    }

    /**
     * Override casting visuals to show:
     * - Cast time progress during quasi-fixed phase (first castTime ticks)
     * - Charge level + projected damage during free-charging phase (after quasi-fixed)
     */
    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, Player entity, int heldTicks, int mode, int castTime) {
        // Refreshes the HUD every 4 ticks and also on the exact tick the cast time is reached. On
        // that tick, heldTicks < castTime is false, so the first charge readout appears
        // immediately.
        if (heldTicks % 4 == 0 || heldTicks == castTime) {
            if (heldTicks < castTime) {
                // Fast-cast UI: shows elapsed and total cast time, not charge
                String maxStr = SkillUtils.ROUND_DOUBLE.format(castTime / 20f);
                String curStr = SkillUtils.ROUND_DOUBLE.format(heldTicks / 20f);
                entity.displayClientMessage(
                        Component.translatable("tensura.magic.cast_time.max", curStr, maxStr)
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
            } else {
                // Free-charging UI: show charge level and projected nuclear damage
                int charge = instance.getOrCreateTag().getInt("Charge");
                int maxCharge = DefaultConfig().NuclearFlame.maxChargeLevels;
                // Charge 0 is shown as 1, matching how onRelease and getMagiculeCost treat it.
                int displayCharge = charge > 0 ? charge : 1;
                // The text turns red once the displayed charge reaches the configured maximum.
                ChatFormatting color = displayCharge >= maxCharge ? ChatFormatting.RED : ChatFormatting.GOLD;
                entity.displayClientMessage(
                        Component.translatable("trnightmare.skill.nuclear_flame.hud.charge",
                                displayCharge, maxCharge, (int) (displayCharge * DefaultConfig().NuclearFlame.nuclearDamage))
                                .setStyle(Style.EMPTY.withColor(color)), true);
            }
        }
        // Demon magic circle
        MagicCircle.castMagicCircle(0.75f, 25, MagicCircleVariant.DEMON, entity, instance.getOrCreateTag(), 0.75f, Vec3.ZERO, instance, mode, Pair.of(0., DefaultConfig().NuclearFlame.magiculeCost));
    }


    /**
     * Fixed charge mechanic:
     * - During the fast-cast phase (heldTicks 0 → castTime): charge is ZERO regardless of how long the button is held.
     * - After quasi-fixed phase ends: every chargeTicksPerLevel ticks adds one charge level (capped at maxChargeLevels).
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Charging proceeds only when the mode is off cooldown or the entity can ignore the
        // cooldown; otherwise false is returned and no charge is written.
        if (!instance.onCoolDown(mode) || instance.canIgnoreCoolDown(entity, mode)) {
            // The blocked-casting check runs only on the first held tick, so a later block does
            // not interrupt a charge already under way.
            if (heldTicks == 0 && this.isCastingBlocked(instance, entity)) {
                return false;
            }
            int castTime = getCastingTime(instance, entity);
            if (heldTicks >= castTime) {
                // Accumulate charge only after quasi-fixed phase
                int elapsed = heldTicks - castTime;
                // For example, with castTime 60 and chargeTicksPerLevel 20, heldTicks 100 gives
                // elapsed 40, so 40/20+1 = 3. At heldTicks 60 the charge is already 1.
                // chargeTicksPerLevel must be positive, because it is used as an integer divisor.
                int charge = Math.min((elapsed / DefaultConfig().NuclearFlame.chargeTicksPerLevel) + 1, DefaultConfig().NuclearFlame.maxChargeLevels);
                instance.getOrCreateTag().putInt("Charge", charge);
            } else {
                // Still in quasi-fixed phase — keep charge at zero
                instance.getOrCreateTag().putInt("Charge", 0);
            }
            if (entity instanceof Player player) {
                applyCastingVisual(instance, player, heldTicks, mode, castTime);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTime, int keyNumber, int mode) {
        // Detonation of an earlier projectile is looked up only on the server, where the
        // ServerLevel cast below holds.
        if (!entity.level().isClientSide) {
            if (instance.getOrCreateTag().hasUUID("flame")) {
                UUID flameUUID = instance.getOrCreateTag().getUUID("flame");
                Entity existing = ((ServerLevel) entity.level()).getEntity(flameUUID);
                // A live projectile is detonated and the method returns at once. This skips the
                // cast-time and energy checks, so a short tap is enough to detonate.
                if (existing instanceof NuclearFlameProjectile proj && !proj.isRemoved()) {
                    proj.detonate(createSource(instance, entity, NightmareDamageTypes.NUCLEAR, mode));
                    instance.getOrCreateTag().remove("flame");
                    entity.swing(InteractionHand.MAIN_HAND, true);
                    return;
                } else {
                    // A stored UUID whose projectile is gone or removed is cleared, and the
                    // release then continues as a fresh cast.
                    instance.getOrCreateTag().remove("flame");
                }
            }
        }
        int castTime = getCastingTime(instance, entity);
        // Releasing before the cast time does nothing and leaves the stored charge untouched.
        if (heldTime < castTime) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        int charge = instance.getOrCreateTag().getInt("Charge");
        // A charge of 0 is raised to 1, so every completed cast deals at least one level of
        // damage.
        if (charge <= 0) charge = 1;

        // Damage: nuclearDamage per charge level.
        float damage = charge * DefaultConfig().NuclearFlame.nuclearDamage;
        // Radius: scales linearly with charge.
        float radius = getScaledRadius(charge);
        // Projectile visual size scales with charge.
        float projectileSize = getScaledProjectileSize(charge);

        NuclearFlameProjectile nukaBall = new NuclearFlameProjectile(entity.level(), entity);
        nukaBall.setSize(projectileSize);
        nukaBall.setDamage(damage);
        nukaBall.setSkill(entity, instance, this, mode);
        nukaBall.setExplosionRadius(radius);
        nukaBall.setHitRadius(radius);
        nukaBall.setNoGravity(true);
        nukaBall.setSpeed(1.5f);
        nukaBall.setBurnTicks(100);
        nukaBall.setImpactParticleCount(4);
        nukaBall.setStoredDamage(damage);
        nukaBall.setStoredRadius(radius);
        nukaBall.setCharge(charge);
        // Spawns a quarter block below eye height, pushed one block forward along the normalized
        // look direction.
        nukaBall.setPos(entity.getEyePosition().add(0, -0.25, 0).add(entity.getLookAngle().normalize()));
        nukaBall.shootFromRot(entity.getLookAngle());
        entity.level().addFreshEntity(nukaBall);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_FIRE.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        // Storing the UUID means the next release detonates this projectile instead of firing
        // another.
        instance.getOrCreateTag().putUUID("flame", nukaBall.getUUID());
        // Resets the charge so the cost and HUD start from 0 on the next hold.
        instance.getOrCreateTag().putInt("Charge", 0);
    }

}
