/*
 * A charged draw-cut whose state lives in the instance tag. onPressed sets TAG_CHARGING, stamps
 * the game time and applies a movement slow. onHeld refreshes that stamp and plays charge effects.
 * onRelease clears the charge through cleanup, traces a dash, and damages targets near the slash
 * segment, scaling damage by the charge fraction. tickEveryTick is the fallback: it cancels a
 * charge whose stamp is more than 10 ticks old and strips a leftover slow when nothing is
 * charging.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillArtsConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Moonless Draw — a charged draw-cut.
 *
 * Press to "sheathe" (starts a charge, applies a charging slow). Releasing performs the cut: a
 * short dash along the look direction with a slash hitbox along the path, damage scaled by the
 * charge fraction, a crit on full charge and a bonus against targets that are swinging or using
 * an item.
 */
public class MoonlessDrawSkill extends Battlewill implements EveryTickSkill {

    private static final String TAG_CHARGING = "MoonlessCharging";
    private static final String TAG_LAST_HELD = "MoonlessLastHeld";

    /**
     * The same id is used to add and to remove the speed modifier, so cleanup and tickEveryTick
     * take off exactly this slow.
     */
    private static final ResourceLocation SLOW =
            ArtSupport.id("moonless_draw_slow");

    private static NightmareBattlewillArtsConfig.MoonlessDraw cfg() {
        return ArtSupport.cfg().MoonlessDraw;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ArtSupport.icon("moonless_draw");
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A negative mastery means the skill is still being learned, so the learning aura cost
        // applies.
        return instance.getMastery() < 0 ? cfg().learningAuraCost : cfg().auraCost;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // A press blocked by cooldown never sets TAG_CHARGING, so the following onHeld ends the
        // hold and onRelease does nothing.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_CHARGING, true);
        tag.putLong(TAG_LAST_HELD, entity.level().getGameTime());
        // ADD_MULTIPLIED_TOTAL scales the final speed by one plus the amount. A chargeSlow of 0.4
        // therefore leaves 60% of the movement speed while charging.
        ArtSupport.transientModifier(entity, Attributes.MOVEMENT_SPEED, SLOW,
                -cfg().chargeSlow, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ArtSupport.playClip(entity, "moonless_draw_sheath");
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.7F, 0.6F);
        // Mastery is awarded on the cut, not for drawing.
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        if (entity.level().isClientSide()) return true;
        CompoundTag tag = instance.getOrCreateTag();
        // Returning false ends the hold once the charge has been cancelled, for example by
        // tickEveryTick.
        if (!tag.getBoolean(TAG_CHARGING)) return false;
        tag.putLong(TAG_LAST_HELD, entity.level().getGameTime());

        // The floor of 1 avoids dividing by zero when maxChargeTicks is configured as 0 or less.
        int max = Math.max(1, cfg().maxChargeTicks);
        // With max 20, effects play on ticks 5, 10, 15, 20 and 25 at charge 0.25, 0.5, 0.75, 1 and
        // 1. The chime window [max, max+5) contains exactly one multiple of 5, so the full-charge
        // chime plays once.
        if (ticks % 5 == 0 && ticks <= max + 5) {
            float charge = Math.min(1f, (float) ticks / max);
            ArtSupport.fx(entity, 0, entity.position(), entity.getLookAngle(), charge);
            if (ticks >= max && ticks < max + 5) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.6F);
            }
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_CHARGING)) return;
        // cleanup runs before the energy check, so the slow and charging flag are cleared even
        // when the cut is aborted for lack of aura.
        cleanup(instance, entity);

        NightmareBattlewillArtsConfig.MoonlessDraw c = cfg();
        // An aborted cut stops the sheath clip and grants no mastery or cooldown.
        if (EnergyHelper.isOutOfEnergy(entity, c.auraCost, 0)) {
            ArtSupport.stopClip(entity, "moonless_draw_sheath");
            return;
        }

        float charge = Math.min(1f, (float) ticks / Math.max(1, c.maxChargeTicks));
        Vec3 dir = entity.getLookAngle().normalize();
        Vec3 from = entity.position();

        // The dash moves the body along the cut; the slash effect traces that exact path.
        double dashDist = c.dashRange;
        boolean canDash = !ArtSupport.noForcedMove(entity) && !entity.isPassenger();
        if (canDash) {
            // Casts two rays, one near the feet and one at 90% of the body height. Each hit
            // shortens the dash to the hit distance minus half the body width and a 0.2 margin,
            // never below 0. With a 6-block range, a wall at 3 and a width of 0.6, the dash
            // becomes 3 - 0.3 - 0.2 = 2.5.
            for (double h : new double[]{0.3, entity.getBbHeight() * 0.9}) {
                Vec3 lo = from.add(0, h, 0);
                BlockHitResult hit = entity.level().clip(new ClipContext(
                        lo, lo.add(dir.scale(c.dashRange)), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, entity));
                if (hit.getType() != HitResult.Type.MISS) {
                    dashDist = Math.min(dashDist,
                            Math.max(0, hit.getLocation().distanceTo(lo) - entity.getBbWidth() * 0.5 - 0.2));
                }
            }
        }
        Vec3 to = from.add(dir.scale(canDash ? dashDist : 0));
        // When the dash is not allowed the body stays put, but the slash still reaches the full
        // dashRange in front.
        Vec3 slashTo = canDash ? to : from.add(dir.scale(c.dashRange));

        // Attack quality: charge fraction on a floor + crit on a full charge.
        float baseDamage = (float) ((c.baseDamage + c.attackMultiplier * ArtSupport.attack(entity))
                * (c.minChargeFraction + (1.0 - c.minChargeFraction) * charge));
        if (charge >= 1f) baseDamage *= (float) c.fullChargeCrit;

        // Slash box along the cut, at chest height.
        Vec3 height = new Vec3(0, entity.getBbHeight() * 0.55, 0);
        Vec3 s0 = from.add(height), s1 = slashTo.add(height);
        // The inflated box is a coarse first pass; the segment distance test below keeps only
        // targets whose centre lies within hitRadius plus half their own width of the cut line.
        AABB box = new AABB(s0, s1).inflate(c.hitRadius);
        Set<LivingEntity> hit = new HashSet<>();
        for (LivingEntity t : entity.level().getEntitiesOfClass(LivingEntity.class, box,
                t -> ArtSupport.validTarget(entity, t))) {
            Vec3 p = t.position().add(0, t.getBbHeight() * 0.5, 0);
            if (distanceToSegment(p, s0, s1) <= c.hitRadius + t.getBbWidth() * 0.5) hit.add(t);
        }

        // Targets are gathered before the teleport, along the path from the starting position.
        // Dashes of 0.1 blocks or less do not move the body.
        if (canDash && dashDist > 0.1) {
            entity.teleportTo(to.x, to.y, to.z);
            entity.setDeltaMovement(dir.scale(0.25));
            // Setting hurtMarked makes the server send the new small forward velocity to the
            // client.
            entity.hurtMarked = true;
            entity.resetFallDistance();
        }

        for (LivingEntity t : hit) {
            float dmg = baseDamage;
            // Cutting an opponent that is mid-swing or using an item is an opening.
            if (t.swingTime > 0 || t.isUsingItem()) dmg *= (float) c.counterMultiplier;
            // Each target's i-frames are cleared just before it is hit, so several targets in one
            // cut each take full damage.
            t.invulnerableTime = 0; // ignores i-frames
            t.hurt(createSource(instance, entity, TensuraDamageTypes.AURA_SLASH, mode), dmg);
        }

        ArtSupport.playClip(entity, "moonless_draw_slash");
        ArtSupport.fx(entity, 1, s0, s1, charge);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.4F, 0.7F + 0.5F * charge);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.8F, 1.6F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cooldownSeconds, mode);
        instance.markDirty();
    }

    /**
     * Projects p onto segment ab and clamps the parameter to [0, 1], then measures to that closest
     * point. For a = (0,0,0), b = (4,0,0) and p = (6,1,0), t clamps to 1 and the result is
     * sqrt(5). A near-zero segment falls back to the distance from a.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        if (len2 < 1.0E-6) return p.distanceTo(a);
        double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len2));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    private static void cleanup(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putBoolean(TAG_CHARGING, false);
        ArtSupport.removeModifier(entity, Attributes.MOVEMENT_SPEED, SLOW);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Safety net: a draw not refreshed by onHeld for a few ticks is quietly cancelled.
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_CHARGING)) {
            // onHeld refreshes the stamp on every server-side held tick, so only a charge left
            // without a hold for more than 10 ticks is cancelled here.
            if (entity.level().getGameTime() - tag.getLong(TAG_LAST_HELD) > 10) {
                cleanup(instance, entity);
                ArtSupport.stopClip(entity, "moonless_draw_sheath");
            }
        } else {
            // Removing the slow on every tick while not charging clears any modifier left behind
            // by a path that skipped cleanup.
            ArtSupport.removeModifier(entity, Attributes.MOVEMENT_SPEED, SLOW);
        }
    }
}
