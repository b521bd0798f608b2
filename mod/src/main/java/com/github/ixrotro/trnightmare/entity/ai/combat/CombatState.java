/*
 * Per-mob combat bookkeeping, owned by CombatPlanner: the running move with its phase, tick and
 * charge, each move's cooldown deadline keyed by id, and the positioning tactic with its
 * countdown, point and circling angle.
 */
package com.github.ixrotro.trnightmare.entity.ai.combat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CombatState {

    public enum Tactic {APPROACH, KEEP_RANGE, HOVER, CIRCLE}

    @Nullable CombatMove move;
    // 0 idle, 1 start-up, 2 active, 3 recovery
    int phase;
    int tick;
    int charge;

    /**
     * Deadlines in game ticks; a move never cooled down reads as 0 and is ready.
     */
    final Map<Integer, Long> cooldowns = new HashMap<>();

    Tactic tactic = Tactic.APPROACH;
    int tacticTicks;
    @Nullable Vec3 point;
    double circle;

    @Nullable
    public CombatMove move() {return move;}

    public int phase() {return phase;}

    public int tick() {return tick;}

    public int charge() {return charge;}

    public boolean busy() {return move != null;}

    public void coolDown(CombatMove move, long until) {cooldowns.put(move.id, until);}

    public boolean ready(CombatMove move, long now) {return cooldowns.getOrDefault(move.id, 0L) <= now;}
}
