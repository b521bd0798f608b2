/*
 * Chanted time spell that locks the enemy the caster is aiming at. canCast refuses the release
 * with a red message when GravityMagic.aimedEnemy finds nobody within the configured range. cast
 * then resolves the aim again and hands the target to TimeMagic.chronoLock.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.ability.magic.gravity.GravityMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Applies TimeMagic's chrono lock to the aimed enemy. */
public class ChronoLockMagic extends ChantedTimeMagic {

    public ChronoLockMagic() {
        super("chrono_lock");
    }

    private static NightmareTimeMagicConfig.ChronoLock cfg() {
        return config().ChronoLock;
    }

    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.4f;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode) {
        // A failed check here stops onRelease before the energy check, so an empty aim spends no
        // energy, mastery or cooldown.
        if (GravityMagic.aimedEnemy(entity, cfg().range) == null) {
            fail(entity, "trnightmare.magic.chrono_lock.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode) {
        NightmareTimeMagicConfig.ChronoLock cfg = cfg();
        // Resolved again because canCast passes no target along. The null guard means no lock and
        // no cooldown if the aim comes up empty.
        LivingEntity target = GravityMagic.aimedEnemy(entity, cfg.range);
        if (target == null) {
            return;
        }
        TimeMagic.chronoLock(level, entity, target, entity.getRandom().nextLong());
        skill.setCoolDown(cfg.cooldown, mode);
    }
}
