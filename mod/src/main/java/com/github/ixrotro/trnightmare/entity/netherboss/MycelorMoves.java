/*
 * Runs the boss's mimicked melee moves one tick at a time: the caller passes the action id, the
 * tick count into the move and a per-actor State, and run reports when the move is over. CLEAVE
 * turns the actor and deals two frontal sweeps, ROOTS launches a line effect toward the target
 * once, and LEAP crouches, launches toward the target, then deals a shockwave on landing. face and
 * fwd supply the shared turning and heading, and cleave and leap deal damage only to entities the
 * hostile predicate accepts.
 */
package com.github.ixrotro.trnightmare.entity.netherboss;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Moves played by the Mycelor: CLEAVE, ROOTS and LEAP are run here; the other actions end at once.
 */
public final class MycelorMoves {
    /**
     * mimics returns true only for the three ids run gives a body to.
     */
    public static final int CLEAVE = 1, ROOTS = 2, POD = 3, LEAP = 4, SPORE = 5, BLOOM = 6;

    // timings (ticks)
    public static final int CLEAVE_TICKS = 30, CLEAVE_HIT_A = 10, CLEAVE_HIT_B = 20;
    public static final int ROOTS_TICKS = 34, ROOTS_AT = 14;
    public static final int POD_TICKS = 30, POD_AT = 14;
    /**
     * LEAP_MAX ends a leap even if the actor never lands.
     */
    public static final int LEAP_CROUCH = 10, LEAP_MAX = 42;
    public static final int SPORE_TICKS = 40, SPORE_AT = 18;
    public static final int BLOOM_TICKS = 60, BLOOM_AT = 24;

    /** Leap flight state. */
    public static final class State {
        /**
         * Kept on the actor across ticks; leap clears landed at t == 0, so a leap must start from
         * tick 0.
         */
        boolean landed;
        int landedAt;
        Vec3 aim = Vec3.ZERO;
    }

    private MycelorMoves() {}

    static boolean mimics(int action) {
        return action == CLEAVE || action == ROOTS || action == LEAP;
    }

    static Vec3 fwd(Mob actor) {
        // Horizontal unit vector of the actor's yaw, with pitch taken as 0.
        return Vec3.directionFromRotation(0, actor.getYRot());
    }

    /** Turns the actor toward the target by at most maxTurn degrees. */
    static void face(Mob actor, @Nullable Entity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - actor.getX();
        double dz = target.getZ() - actor.getZ();
        // A target within 0.01 blocks horizontally gives no usable direction, so the yaw is left
        // as it is.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // Radians to degrees, minus 90 to match Minecraft yaw, where 0 faces +Z.
        float want = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90;
        // approachDegrees takes the shortest way around and moves at most maxTurn per call.
        float yaw = Mth.approachDegrees(actor.getYRot(), want, maxTurn);
        actor.setYRot(yaw);
        actor.setYBodyRot(yaw);
        actor.setYHeadRot(yaw);
    }

    /** Runs one mimicked move; returns true when it ends. */
    static boolean run(Mob actor, State state, int action, int t, @Nullable LivingEntity target,
                       float attack, Predicate<Entity> hostile) {
        // Called once per tick with t counting up from 0; target may be null.
        switch (action) {
            case CLEAVE -> {
                face(actor, target, 18);
                if (t == CLEAVE_HIT_A || t == CLEAVE_HIT_B)
                    cleave(actor, attack * (t == CLEAVE_HIT_A ? 1.0F : 1.2F), hostile);
                return t >= CLEAVE_TICKS;
            }
            case ROOTS -> {
                face(actor, target, 14);
                // Fires once, on the server only, at t == 14.
                if (t == ROOTS_AT && actor.level() instanceof ServerLevel level) {
                    Vec3 d = target == null ? fwd(actor)
                            : target.position().subtract(actor.position()).multiply(1, 0, 1);
                    // Falls back to the facing when there is no target or it stands directly above
                    // or below.
                    d = d.lengthSqr() < 1.0E-4 ? fwd(actor) : d.normalize();
                    Vec3 from = actor.position().add(d.scale(1.4));
                    // The effect spans from 1.4 to 17.4 blocks ahead along d.
                    NetherFxEntity.spawn(level, 4, from, from.add(d.scale(16)), 1, 36, 0, actor, attack * 1.1F);
                    actor.playSound(SoundEvents.ROOTED_DIRT_BREAK, 2.5F, 0.4F);
                }
                return t >= ROOTS_TICKS;
            }
            case LEAP -> {
                return leap(actor, state, t, target, attack, hostile);
            }
            default -> {
                return true;
            }
        }
    }

    static void cleave(Mob actor, float dmg, Predicate<Entity> hostile) {
        Vec3 fwd = fwd(actor);
        Vec3 c = actor.position();
        double reach = 4.4;
        for (var victim : actor.level().getEntitiesOfClass(LivingEntity.class,
                actor.getBoundingBox().inflate(reach, 2, reach), hostile::test)) {
            Vec3 rel = victim.position().subtract(c).multiply(1, 0, 1);
            // Uses horizontal distance, widened by half the victim's width so large mobs at the
            // edge still count.
            if (rel.length() > reach + victim.getBbWidth() * 0.5) continue;
            // Skips victims behind the actor (dot below -0.1, about 96 degrees off the front),
            // unless they are within about 0.71 blocks.
            if (rel.lengthSqr() > 0.5 && rel.normalize().dot(fwd) < -0.1) continue;
            // Clears hurt immunity so the second sweep lands despite the first.
            victim.invulnerableTime = 0;
            // Knockback applies only when the hit lands; hurtMarked makes the new velocity reach
            // clients.
            if (victim.hurt(actor.damageSources().mobAttack(actor), dmg)) {
                victim.setDeltaMovement(victim.getDeltaMovement().add(fwd.scale(0.6)).add(0, 0.2, 0));
                victim.hurtMarked = true;
            }
        }
        actor.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2, 0.6F);
    }

    static boolean leap(Mob actor, State state, int t, @Nullable LivingEntity target, float attack,
                        Predicate<Entity> hostile) {
        if (t < LEAP_CROUCH) {
            face(actor, target, 25);
            if (t == 0) state.landed = false;
            return false;
        }
        if (t == LEAP_CROUCH) {
            Vec3 aim = target == null ? actor.position().add(fwd(actor).scale(8)) : target.position();
            state.aim = aim;
            Vec3 d = aim.subtract(actor.position());
            double air = 16;
            // Horizontal speed covers the distance in 16 ticks: a target 8 blocks ahead on level
            // ground gives 0.5 per tick, with 0.95 upward.
            actor.setDeltaMovement(d.x / air, Mth.clamp(0.95 + d.y / air, 0.6, 1.5), d.z / air);
            actor.hasImpulse = true;
            actor.playSound(SoundEvents.FUNGUS_BREAK, 2, 0.5F);
            return false;
        }
        // t > 13 gives the actor three ticks to leave the ground, so the launch tick does not
        // count as a landing.
        if (!state.landed && t > 13 && actor.onGround()) {
            state.landed = true;
            state.landedAt = t;
            if (actor.level() instanceof ServerLevel level) {
                NetherFxEntity.visual(level, 8, actor.position().add(0, 0.05, 0), Vec3.ZERO, 4.2F, 20, 1);
                for (var victim : level.getEntitiesOfClass(LivingEntity.class,
                        actor.getBoundingBox().inflate(4.2, 2, 4.2), hostile::test)) {
                    Vec3 out = victim.position().subtract(actor.position()).multiply(1, 0, 1);
                    if (out.length() > 4.2 + victim.getBbWidth() * 0.5) continue;
                    // A victim at the exact centre is pushed along the facing instead.
                    out = out.lengthSqr() < 1.0E-4 ? fwd(actor) : out.normalize();
                    victim.invulnerableTime = 0;
                    if (victim.hurt(actor.damageSources().mobAttack(actor), attack * 1.2F)) {
                        victim.setDeltaMovement(victim.getDeltaMovement().add(out.scale(0.9)).add(0, 0.45, 0));
                        victim.hurtMarked = true;
                    }
                }
                level.playSound(null, actor.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 1.8F, 0.7F);
            }
        }
        // && binds tighter than ||: the move ends 12 ticks after landing, or at tick 42 at the
        // latest.
        return state.landed && t >= state.landedAt + 12 || t >= LEAP_MAX;
    }
}
