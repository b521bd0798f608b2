/*
 * Implemented by a mob to hand the planner its state, moves, flight control, ranges, friend test
 * and aggression; combatSync receives move id, phase, current game time and charge, with 0 and 0
 * meaning idle.
 */
package com.github.ixrotro.trnightmare.entity.ai.combat;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public interface CombatUser {

    CombatState combat();

    List<CombatMove> combatMoves();

    boolean combatCanFly();

    boolean combatAirborne();

    void combatSetFlying(boolean flying);

    double combatRange();

    double combatReach();

    boolean combatIsFriend(LivingEntity entity);

    float combatAggression();

    void combatSync(int moveId, int phase, long startTick, int charge);

    /** Called when the target is too far away to chase. */
    void combatGiveUp();
}
