/*
 * Chanted time spell that starts entropy on the aimed enemy. canCast refuses with a red message
 * when GravityMagic.aimedEnemy finds nobody within the configured range. cast resolves the target
 * again and calls TimeMagic.startEntropy with the shared time damage source.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.ability.magic.gravity.GravityMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class EntropyMagic extends ChantedTimeMagic {

    public EntropyMagic() {
        super("entropy");
    }

    private static NightmareTimeMagicConfig.Entropy cfg() {
        return config().Entropy;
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
        return 2.0f;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode) {
        if (GravityMagic.aimedEnemy(entity, cfg().range) == null) {
            fail(entity, "trnightmare.magic.entropy.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode) {
        NightmareTimeMagicConfig.Entropy cfg = cfg();
        // Looked up again because canCast keeps no target. A null result skips both the effect and
        // the cooldown.
        LivingEntity target = GravityMagic.aimedEnemy(entity, cfg.range);
        if (target == null) {
            return;
        }
        TimeMagic.startEntropy(level, entity, target, timeSource(skill, entity, mode),
                scaled(skill, entity, 1f), entity.getRandom().nextLong());
        skill.setCoolDown(cfg.cooldown, mode);
    }
}
