package com.github.ixrotro.trnightmare.entity.ai.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Everything a move handler needs to act, as an immutable record.
 *
 * @param mob      the executing mob
 * @param user     the same mob as {@link CombatUser}
 * @param move     the move being executed
 * @param target   the target of the move
 * @param level    the server level
 * @param now      the current time in ticks
 * @param phase    current phase, one of the {@code PHASE_*} constants
 * @param tick     ticks since the current phase began
 * @param charge   the charge level of the move
 * @param airborne whether the mob is fighting in the air
 * @param distance distance to {@code target}
 */
public record CombatContext(
        Mob mob,
        CombatUser user,
        CombatMove move,
        LivingEntity target,
        ServerLevel level,
        long now,
        int phase,
        int tick,
        int charge,
        boolean airborne,
        double distance
) {

    /** True on the first tick of the current phase, for one-shot work like spawning a projectile. */
    public boolean first() {
        // Depends on tick restarting at 0 for each phase; a phase that never sees tick 0 never
        // reports first().
        return tick == 0;
    }
}
