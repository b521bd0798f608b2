/*
 * Casts Rewind as a chanted time spell configured by the Rewind section. canCast refuses with the
 * string TimeMagic.rewindBlocker returns for this level and caster. cast runs TimeMagic.rewind
 * with a fresh random seed and reads its boolean result.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Rewind — chanted time magic. Refuses when {@link TimeMagic#rewindBlocker} names a reason; otherwise delegates to
 *  {@link TimeMagic#rewind}, and only starts the cooldown when the rewind succeeded. */
public class RewindMagic extends ChantedTimeMagic {
    public RewindMagic() { super("rewind"); }

    private static NightmareTimeMagicConfig.Rewind cfg() { return config().Rewind; }

    public int getDefaultCastTime() { return Math.max(0, cfg().castTicks); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() { return 1.4F; }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Unlike OverTime's check, this blocker check also takes the level.
        String blocker = TimeMagic.rewindBlocker(level, entity);
        if (blocker != null) { fail(entity, blocker); return false; }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only a true result from rewind sets the cooldown, so a rewind that fails at cast time
        // leaves the spell ready to use again at once.
        if (TimeMagic.rewind(level, entity, entity.getRandom().nextLong())) {
            // The configured cooldown is passed here without clamping.
            instance.setCoolDown(cfg().cooldown, mode);
        }
    }
}
