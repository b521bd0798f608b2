/*
 * Runs a mob's fight one server tick at a time. If a move is under way, tick advances it through
 * start-up, active and recovery phases. Otherwise, on every fourth tick, it may pick a new move by
 * weighted roll; on other ticks it steers the mob by a positioning tactic. All progress lives in
 * the CombatState the user returns, and every phase change is reported through combatSync. A move
 * runs through recovery into its cooldown before another is chosen, while reset drops a running
 * move with no cooldown and no onStop call.
 */
package com.github.ixrotro.trnightmare.entity.ai.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CombatPlanner {

    /**
     * Extra distance beyond combat range at which the mob gives up, with a floor of 48: range 16
     * gives max(40, 48) = 48, range 30 gives 54.
     */
    private static final double GIVE_UP_EXTRA = 24.0;
    /**
     * Height the target must be above a grounded flier before it takes off.
     */
    private static final double TAKEOFF_HEIGHT = 3.0;
    /**
     * Floor for the preferred keep-range and hover distance, which is otherwise two thirds of the
     * combat range.
     */
    private static final double MIN_PREFERRED = 7.0;

    private CombatPlanner() {}

    /**
     * Returns true when the planner handled this tick and false when it did nothing: off the
     * server level, idle with no valid target, or after giving up; a running move keeps advancing
     * even if the target becomes invalid, which is then passed on as null.
     */
    public static boolean tick(Mob mob, CombatUser user, @Nullable LivingEntity target) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        CombatState st = user.combat();
        long now = level.getGameTime();
        // A target counts only if it is present, alive and not a friend of the user.
        boolean valid = target != null && target.isAlive() && !user.combatIsFriend(target);

        if (st.move != null) {
            advance(mob, user, st, valid ? target : null, level, now);
            return true;
        }
        if (!valid) return false;

        double dist = mob.distanceTo(target);
        double range = user.combatRange();
        if (dist > Math.max(range + GIVE_UP_EXTRA, 48.0)) {
            user.combatGiveUp();
            return false;
        }

        boolean airborne = user.combatAirborne();
        // Setting the local airborne flag too means this same tick already chooses among air moves
        // and air tactics.
        if (user.combatCanFly() && !airborne && target.getY() - mob.getY() > TAKEOFF_HEIGHT) {
            user.combatSetFlying(true);
            airborne = true;
        }

        // New moves are weighed only every fourth tick; when none is picked the mob falls through
        // to positioning.
        if (mob.tickCount % 4 == 0) {
            CombatMove pick = choose(mob, user, st, target, level, now, dist, airborne);
            if (pick != null) {
                begin(mob, user, st, pick, target, level, now, dist, airborne);
                return true;
            }
        }

        position(mob, user, st, target, dist, range, airborne);
        mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        return true;
    }

    /**
     * A positive maxRange is an absolute distance and a negative one is a multiple of the combat
     * range (-0.5 with range 20 gives 10), while zero falls back to the user's reach.
     */
    public static double maxRange(CombatMove move, CombatUser user) {
        if (move.maxRange > 0) return move.maxRange;
        if (move.maxRange < 0) return -move.maxRange * user.combatRange();
        return user.combatReach();
    }

    @Nullable
    private static CombatMove choose(Mob mob, CombatUser user, CombatState st, LivingEntity target,
                                     ServerLevel level, long now, double dist, boolean airborne) {
        RandomSource random = mob.getRandom();
        float aggression = user.combatAggression();
        // Chance to hold off this round is 0.3 - 0.2 × aggression, so 30% at aggression 0 and 10%
        // at aggression 1.
        if (random.nextFloat() < 0.3f - 0.2f * aggression) return null;

        List<CombatMove> eligible = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        float total = 0;
        boolean sight = mob.hasLineOfSight(target);

        for (CombatMove move : user.combatMoves()) {
            if (!st.ready(move, now)) continue;
            // A move must allow the current stance, air or ground, to be eligible.
            if (airborne ? !move.air : !move.ground) continue;
            if (dist < move.minRange || dist > maxRange(move, user)) continue;
            // Breath and ranged moves also need a clear line of sight.
            if ((move.kind == CombatMove.Kind.BREATH || move.kind == CombatMove.Kind.RANGED) && !sight) continue;

            // The condition probe carries phase, tick and charge of zero since nothing has started
            // yet.
            CombatContext probe = new CombatContext(mob, user, move, target, level, now,
                    0, 0, 0, airborne, dist);
            if (!move.condition.test(probe)) continue;

            // Aggression shifts weight between kinds: at aggression 0.8 offensive moves get ×1.3
            // and the rest ×0.7.
            float w = move.weight * (move.offensive() ? 0.5f + aggression : 1.5f - aggression);
            if (w <= 0) continue;
            eligible.add(move);
            weights.add(w);
            total += w;
        }
        if (eligible.isEmpty()) return null;

        // Weighted pick: with weights 2 and 1 (total 3) a roll of 2.5 leaves 0.5 after the first
        // and -0.5 after the second, so the second is chosen; the trailing return covers float
        // rounding that leaves the roll just above zero.
        float roll = random.nextFloat() * total;
        for (int i = 0; i < eligible.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0) return eligible.get(i);
        }
        return eligible.get(eligible.size() - 1);
    }

    private static void begin(Mob mob, CombatUser user, CombatState st, CombatMove move, LivingEntity target,
                              ServerLevel level, long now, double dist, boolean airborne) {
        // Charge grows with distance: chargeLevels 3, distance 10, max 20 gives far 0.5, and with
        // a random×aggression term of 0.4, 1 + (int)(1.5 + 0.4) = 2, clamped to 1..3.
        int charge = 0;
        if (move.chargeLevels > 0) {
            double max = maxRange(move, user);
            float far = (float) Mth.clamp(dist / Math.max(1.0, max), 0.0, 1.0);
            charge = Mth.clamp(1 + (int) (far * move.chargeLevels + mob.getRandom().nextFloat() * user.combatAggression()),
                    1, move.chargeLevels);
        }
        st.move = move;
        st.phase = 1;
        st.tick = 0;
        st.charge = charge;
        // Non-movement moves halt pathing so the mob stands while it attacks.
        if (move.kind != CombatMove.Kind.MOVEMENT) {
            mob.getNavigation().stop();
        }
        move.handler.onStart(new CombatContext(mob, user, move, target, level, now,
                st.phase, 0, charge, airborne, dist));
        user.combatSync(move.id, st.phase, now, charge);
    }

    private static void advance(Mob mob, CombatUser user, CombatState st, @Nullable LivingEntity target,
                                ServerLevel level, long now) {
        CombatMove move = st.move;
        if (move == null) return;
        boolean airborne = user.combatAirborne();
        // Distance is 0 when there is no target; handlers read it from the context.
        double dist = target == null ? 0 : mob.distanceTo(target);
        if (target != null) mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        // Navigation is stopped again every tick so that nothing restarts pathing during a
        // non-movement move.
        if (move.kind != CombatMove.Kind.MOVEMENT) mob.getNavigation().stop();

        CombatContext ctx = new CombatContext(mob, user, move, target, level, now,
                st.phase, st.tick, st.charge, airborne, dist);

        // target lost during start-up: skip straight to recovery
        if (st.phase != 3 && target == null && st.phase == 1) {
            // The jump happens before onTick, so the handler gets no tick call on this update.
            st.phase = 3;
            st.tick = 0;
            user.combatSync(move.id, st.phase, now, st.charge);
            return;
        }
        // onTick runs before the counter increments, so the handler sees tick 0 on the first tick
        // of each phase.
        move.handler.onTick(ctx);
        st.tick++;

        switch (st.phase) {
            case 1 -> {
                // Start-up length depends on the charge chosen in begin.
                if (st.tick >= move.startTicks(st.charge)) {
                    st.phase = 2;
                    st.tick = 0;
                    user.combatSync(move.id, st.phase, now, st.charge);
                }
            }
            case 2 -> {
                // The active phase ends on its duration, on a lost target, or when the handler
                // asks.
                if (st.tick >= move.activeTicks || target == null || move.handler.endActive(ctx)) {
                    st.phase = 3;
                    st.tick = 0;
                    user.combatSync(move.id, st.phase, now, st.charge);
                }
            }
            default -> {
                if (st.tick >= move.stopTicks) {
                    move.handler.onStop(ctx);
                    // Cooldown scales by 1.2 - 0.4 × aggression: a 100-tick cooldown lasts 120 at
                    // aggression 0 and 80 at aggression 1.
                    st.coolDown(move, now + (long) (move.cooldown * (1.2f - 0.4f * user.combatAggression())));
                    st.move = null;
                    st.phase = 0;
                    st.tick = 0;
                    st.charge = 0;
                    user.combatSync(0, 0, now, 0);
                }
            }
        }
    }

    /**
     * Clears a running move and syncs idle, leaving the charge and cooldowns as they are.
     */
    public static void reset(CombatUser user, long now) {
        CombatState st = user.combat();
        if (st.move != null) {
            st.move = null;
            st.phase = 0;
            st.tick = 0;
            user.combatSync(0, 0, now, 0);
        }
    }

    private static void position(Mob mob, CombatUser user, CombatState st, LivingEntity target,
                                 double dist, double range, boolean airborne) {
        RandomSource random = mob.getRandom();
        float aggression = user.combatAggression();
        // The tactic is re-rolled whenever the countdown runs out, every 60 to 119 ticks; a fresh
        // state starts at 0, so the first call chooses at once.
        if (--st.tacticTicks <= 0) {
            st.tacticTicks = 60 + random.nextInt(60);
            if (airborne) {
                // An aggressive flier may land and close in only when the target stands on the
                // ground less than 2 blocks above it.
                if (target.onGround() && aggression > 0.65f && random.nextFloat() < 0.3f
                        && target.getY() - mob.getY() < 2.0) {
                    user.combatSetFlying(false);
                    st.tactic = CombatState.Tactic.APPROACH;
                } else {
                    st.tactic = random.nextFloat() < 0.6f ? CombatState.Tactic.HOVER : CombatState.Tactic.CIRCLE;
                }
            } else {
                st.tactic = aggression > 0.6f || random.nextFloat() < 0.4f
                        ? CombatState.Tactic.APPROACH : CombatState.Tactic.KEEP_RANGE;
            }
            // The random start angle is used by CIRCLE.
            st.circle = random.nextDouble() * (float) (Math.PI * 2.0);
        }

        // Preferred distance: range 30 gives 19.8, range 6 gives the floor of 7.
        double preferred = Math.max(MIN_PREFERRED, range * 0.66);
        switch (st.tactic) {
            case APPROACH -> {
                // The mob approaches until it is within 80% of its reach, re-pathing every 8
                // ticks.
                if (dist > user.combatReach() * 0.8) {
                    if (mob.tickCount % 8 == 0) mob.getNavigation().moveTo(target, 1.2);
                } else {
                    mob.getNavigation().stop();
                }
            }
            case KEEP_RANGE -> {
                if (mob.tickCount % 8 != 0) return;
                if (dist > preferred + 2.0) {
                    mob.getNavigation().moveTo(target, 1.1);
                } else if (dist < preferred - 3.0 && mob instanceof PathfinderMob path) {
                    Vec3 away = DefaultRandomPos.getPosAway(path, 10, 4, target.position());
                    if (away != null) mob.getNavigation().moveTo(away.x, away.y, away.z, 1.1);
                } else {
                    mob.getNavigation().stop();
                }
            }
            case HOVER, CIRCLE -> {
                if (mob.tickCount % 10 != 0) return;
                // HOVER keeps the mob's current horizontal bearing from the target; CIRCLE swaps
                // in a bearing that turns 0.5 radian per update.
                Vec3 from = mob.position().subtract(target.position()).multiply(1, 0, 1);
                if (st.tactic == CombatState.Tactic.CIRCLE) {
                    st.circle += 0.5;
                    from = new Vec3(Math.cos(st.circle), 0, Math.sin(st.circle));
                }
                // When the mob sits right on the target's column, the bearing would be zero, so a
                // fixed +X direction is used.
                from = from.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : from.normalize();
                // The point lies the preferred distance out along the bearing and 5 blocks plus
                // the mob's height above the target.
                Vec3 point = target.position().add(from.scale(preferred))
                        .add(0, 5.0 + mob.getBbHeight(), 0);
                st.point = point;
                mob.getNavigation().moveTo(point.x, point.y, point.z, 1.0);
            }
        }
    }
}
