/*
 * Runs a held Iron Sand input in one of three styles. Sword is handed entirely to
 * ElectromasterSandSword, while whip and wall run here. The style is chosen on the first held tick
 * and stored in the skill instance's tag, and every later tick reads it back. TAG_TICK records the
 * last tick a non-sword style was held, so checkStale can tear down a mode that stopped receiving
 * ticks. Both release and end return the stored style to SWORD.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun;

import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterMagnetism;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterSandSword;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Summoned Iron Sand — owns the three magnetic-sand styles, reusing the sand-sword runtime. */
public final class RailgunIronSand {
    /**
     * Stored as ints in the tag, and a missing key reads as 0, so an instance that was never cast
     * behaves as SWORD.
     */
    public static final int SWORD = 0;
    public static final int WHIP = 1;
    public static final int WALL = 2;

    private static final String TAG_STYLE = "RailgunSandStyle";
    private static final String TAG_TICK = "RailgunSandTick";
    private static final String TAG_LASH = "RailgunSandLash";

    private RailgunIronSand() {}

    private static int style(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_STYLE);
    }

    /**
     * Hold handler. Sneak+hold = whip, airborne+hold = wall, otherwise routes to the parent's sword. The style is fixed
     * at cast and persisted for the rest of the hold.
     */
    public static boolean held(Skill skill, ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        // Style is decided only on the first tick. Sneaking with the whip node wins over being
        // airborne with the wall node, and with neither the style stays 0.
        if (heldTicks == 0) {
            // The literals 0, 1 and 2 match SWORD, WHIP and WALL.
            int sneakStyle = 0;
            if (entity.isShiftKeyDown()
                    && RailgunUlt.has(entity, instance, RailgunUlt.Node.IRON_SAND_WHIP)) {
                sneakStyle = 1;
            } else if (!entity.onGround()
                    && RailgunUlt.has(entity, instance, RailgunUlt.Node.IRON_SAND_WALL)) {
                sneakStyle = 2;
            }
            // Written before the sword branch so release and end see the style chosen for this
            // hold.
            tag.putInt(TAG_STYLE, sneakStyle);
            instance.markDirty();
            if (sneakStyle == SWORD) {
                return ElectromasterSandSword.held(skill, instance, entity, heldTicks);
            }
            // If feed fails on the first tick, the style goes back to SWORD and the hold is
            // refused, so no whip or wall state is started.
            if (!ElectromasterSandSword.feed(entity, ElectromasterConfig.get())) {
                ElectromasterSkill.message(entity, Component.translatable("trnightmare.electromaster.sand_sword.no_sand")
                        .withStyle(ChatFormatting.RED));
                tag.putInt(TAG_STYLE, SWORD);
                return false;
            }
            // Seeds the stale timer, and resets the lash counter so the first lash swings the main
            // hand (0 is even).
            tag.putInt(TAG_TICK, entity.tickCount);
            tag.putInt(TAG_LASH, 0);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SAND_PLACE,
                    SoundSource.PLAYERS, 1.2F, 0.5F);
            if (sneakStyle == WALL) {
                sendWall(entity);
            }
            return true;
        }

        // On later ticks the style saved at cast is used, whatever the sneak or ground state is
        // now.
        int s = style(instance);
        if (s == SWORD) {
            return ElectromasterSandSword.held(skill, instance, entity, heldTicks);
        }

        // Refreshed on every non-sword tick, so checkStale only fires once ticks stop arriving.
        tag.putInt(TAG_TICK, entity.tickCount);
        ElectromasterConfig cfg = ElectromasterConfig.get();
        // Upkeep runs once per second (heldTicks 20, 40, and so on). Tick 0 returned above, so the
        // first upkeep check is at tick 20.
        if (heldTicks % 20 == 0) {
            if (!ElectromasterSandSword.feed(entity, cfg)) {
                ElectromasterSkill.message(entity, Component.translatable("trnightmare.electromaster.sand_sword.no_sand")
                        .withStyle(ChatFormatting.RED));
                end(instance, entity);
                return false;
            }
            if (EnergyHelper.isOutOfEnergy(entity, 0, Math.max(0, cfg.whipMagiculePerSecond))) {
                end(instance, entity);
                return false;
            }
        }

        if (s == WHIP) {
            // The lash interval has a floor of 4 ticks. A whipLashTicks of 2 still lashes every 4
            // ticks, and a value of 10 lashes at ticks 10, 20, and so on.
            if (heldTicks % Math.max(4, cfg.whipLashTicks) == 0) {
                lash(skill, instance, entity, cfg);
            }
        } else { // WALL
            // Wall visuals resend every 5 ticks and the grind sound plays every 10, but projectile
            // blocking runs on every tick.
            if (heldTicks % 5 == 0) {
                sendWall(entity);
            }
            if (heldTicks % 10 == 0) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GRINDSTONE_USE,
                        SoundSource.PLAYERS, 0.4F, 0.6F);
            }
            block(instance, entity, cfg);
        }
        return true;
    }

    /** One whip cycle: lightning crack, then zap and pull every valid foe inside the cone. */
    private static void lash(Skill skill, ManasSkillInstance instance, LivingEntity entity,
                             ElectromasterConfig cfg) {
        CompoundTag tag = instance.getOrCreateTag();
        int n = tag.getInt(TAG_LASH);
        // Each lash bumps the counter, and its parity alternates both the swinging hand and the
        // effect variant.
        tag.putInt(TAG_LASH, n + 1);

        Vec3 look = entity.getViewVector(1.0F);
        Vec3 hand = ElectromasterCombat.handPoint(entity, look);
        double reach = Math.max(1, cfg.whipReach);
        ElectromasterFxPacket.send(entity, 12, hand, look, (float) reach, n % 2);
        entity.swing(n % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
        entity.level().playSound(null, hand.x, hand.y, hand.z, SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1.2F, 1.4F);
        entity.level().playSound(null, hand.x, hand.y, hand.z, SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.8F, 0.7F);

        // The half-angle is clamped to 5–180 degrees. For example, 30 gives about 0.866, and 180
        // gives -1, which admits any direction.
        double cosLimit = Math.cos(Math.toRadians(Mth.clamp(cfg.whipAngle, 5, 180)));
        Vec3 origin = entity.getEyePosition();
        // The box inflated by reach is only a broad pass. The predicate then applies the exact
        // distance and cone tests.
        List<LivingEntity> hits = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(reach),
                e -> {
                    if (!ElectromasterWorld.valid(entity, e)) return false;
                    Vec3 v = e.getBoundingBox().getCenter().subtract(origin);
                    double d = v.length();
                    // Adding half the target's width lets wide mobs count. With reach 6 and width
                    // 1.4 the limit is 6.7. Distances of 0.001 or less are rejected, which keeps
                    // the division below from blowing up.
                    if (d > reach + e.getBbWidth() * 0.5 || d <= 0.001) return false;
                    // This compares the cosine of the angle between the look direction and the
                    // direction to the target against the cone limit.
                    return v.scale(1.0 / d).dot(look) >= cosLimit;
                });
        for (LivingEntity hit : hits) {
            BreakerHelper.stripMultilayerBarrier(hit, entity);
            ElectromasterCombat.zap(skill, instance, entity, hit, (float) cfg.whipDamage, 1);
            // Only foes still alive after the zap are pulled. A lengthSqr above 4 means more than
            // 2 blocks away, so nearby foes are not yanked into the caster.
            if (hit.isAlive()) {
                Vec3 toward = entity.position().subtract(hit.position());
                if (toward.lengthSqr() > 4.0) {
                    Vec3 pull = toward.normalize().scale(Math.max(0.0, cfg.whipPull)).add(0, 0.15, 0);
                    ElectromasterMagnetism.push(entity, instance, hit, pull);
                }
            }
        }
        // At most one mastery point per lash, however many foes were hit.
        if (!hits.isEmpty()) instance.addMasteryPoint(entity);
    }

    /** Wall center — wallDistance ahead of the eyes, lowered slightly. */
    private static Vec3 wallCenter(LivingEntity entity, ElectromasterConfig cfg) {
        // The distance has a floor of 1 block, and the center sits 0.3 below eye height.
        return entity.getEyePosition().add(entity.getViewVector(1.0F)
                .scale(Math.max(1, cfg.wallDistance))).subtract(0, 0.3, 0);
    }

    private static void sendWall(LivingEntity entity) {
        ElectromasterConfig cfg = ElectromasterConfig.get();
        Vec3 c = entity.position();
        // The packet carries the caster position, with the raw distance, width and height packed
        // into a Vec3. The client works out placement from these values, not from wallCenter.
        ElectromasterFxPacket.send(entity, 13, c,
                new Vec3(cfg.wallDistance, cfg.wallWidth, cfg.wallHeight), (float) cfg.wallWidth, 12);
    }

    /** Destroy enemy projectiles that cross the wall's plane within its width and height. */
    private static void block(ManasSkillInstance instance, LivingEntity entity, ElectromasterConfig cfg) {
        Vec3 center = wallCenter(entity, cfg);
        Vec3 n = entity.getViewVector(1.0F);
        // This builds the wall's frame: n is the plane normal, f1 is a horizontal in-plane axis,
        // and f2 is the in-plane axis perpendicular to both.
        Vec3 f1 = n.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product nearly zero, so the X axis is used
        // as a fallback.
        f1 = f1.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f1.normalize();
        Vec3 f2 = f1.cross(n).normalize();
        // Half extents use a floor of 0.5, so the smallest half-size is 0.25.
        double r1 = Math.max(0.5, cfg.wallWidth) * 0.5;
        double r2 = Math.max(0.5, cfg.wallHeight) * 0.5;
        List<Projectile> projs = entity.level().getEntitiesOfClass(Projectile.class,
                new AABB(center, center).inflate(Math.max(r1, r2) + 2.0),
                p -> {
                    Entity owner = p.getOwner();
                    // The caster's own projectiles pass through. Projectiles with no owner, or a
                    // non-living owner, are always candidates, while those from a living owner
                    // must pass valid.
                    return p.isAlive() && owner != entity
                            && (!(owner instanceof LivingEntity le) || ElectromasterWorld.valid(entity, le));
                });
        for (Projectile p : projs) {
            Vec3 rel = p.position().subtract(center);
            Vec3 next = rel.add(p.getDeltaMovement());
            double da = rel.dot(n), dn = next.dot(n);
            // A projectile counts if it is within 0.9 of the plane, or is in front and will be
            // within 0.9 or behind next tick. For example, da = 2.0 moving to dn = 0.4 crosses.
            boolean crosses = Math.abs(da) < 0.9 || (da > 0 && dn <= 0.9);
            // Side limits use the current offset, not next tick's.
            if (!crosses || Math.abs(rel.dot(f1)) > r1 || Math.abs(rel.dot(f2)) > r2) continue;
            Vec3 at = p.position();
            p.discard();
            ElectromasterFxPacket.send(entity, 2, at, at.add(n.scale(0.6)), 0.6F, 0);
            entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.SAND_HIT, SoundSource.PLAYERS, 1.0F, 0.6F);
            // One mastery point is awarded per projectile destroyed.
            instance.addMasteryPoint(entity);
        }
    }

    public static void release(ManasSkillInstance instance, LivingEntity entity) {
        if (style(instance) == SWORD) {
            ElectromasterSandSword.end(instance, entity, true);
            return;
        }
        end(instance, entity);
    }

    /**
     * Returns at once when already SWORD, so repeated calls from release, failed upkeep and
     * checkStale do nothing extra.
     */
    public static void end(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int s = tag.getInt(TAG_STYLE);
        if (s == SWORD) return;
        tag.putInt(TAG_STYLE, SWORD);
        instance.markDirty();
        // Only the wall has teardown effects: a type-14 packet at the caster, and a break effect
        // at wallCenter along the horizontal axis.
        if (s == WALL) {
            Vec3 c = entity.position();
            ElectromasterFxPacket.send(entity, 14, c, c, 0, 0);
            ElectromasterConfig cfg = ElectromasterConfig.get();
            Vec3 center = wallCenter(entity, cfg);
            ElectromasterFxPacket.send(entity, 5, center, entity.getViewVector(1.0F)
                    .cross(new Vec3(0, 1, 0)), (float) cfg.wallWidth, 0);
            entity.level().playSound(null, center.x, center.y, center.z, SoundEvents.SAND_BREAK,
                    SoundSource.PLAYERS, 1.2F, 0.5F);
        }
    }

    /** Safety net: tear down a sand mode that hasn't been held for over a second, then let the sword do the same. */
    public static void checkStale(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The absolute tick difference must exceed 20. For example, stored 100 and current 125
        // gives 25, which ends the mode.
        if (tag.getInt(TAG_STYLE) != SWORD && Math.abs(entity.tickCount - tag.getInt(TAG_TICK)) > 20) {
            end(instance, entity);
        }
        // The sword's own stale check runs whatever the result above.
        ElectromasterSandSword.checkStale(instance, entity);
    }
}
