/*
 * Chanted time spell that mends a target chosen by JuliusMagic.mendTarget. canCast and cast both
 * build a MendPlan with JuliusMagic.planMend. A null plan fails with the "nothing" message, and a
 * plan whose cost is zero or below fails with "no_reserve". cast then applies the plan through
 * JuliusMagic.mend and sets the configured cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class ChronoanastasisMagic extends ChantedTimeMagic {

    public ChronoanastasisMagic() {
        super("chronoanastasis");
    }

    private static NightmareTimeMagicConfig.Chronoanastasis cfg() {
        return config().Chronoanastasis;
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
        return 1.5f;
    }

    /** Fails when there is nothing to mend, or when the mend plan has no positive cost. */
    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode) {
        LivingEntity target = JuliusMagic.mendTarget(entity);
        JuliusMagic.MendPlan plan = JuliusMagic.planMend(entity, target);
        if (plan == null) {
            fail(entity, "trnightmare.magic.chronoanastasis.nothing");
            return false;
        }
        if (plan.cost() <= 0) {
            fail(entity, "trnightmare.magic.chronoanastasis.no_reserve");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode) {
        LivingEntity target = JuliusMagic.mendTarget(entity);
        // Planned again rather than reused from canCast. The same two conditions are tested, so
        // cast does nothing unless the plan still has a positive cost.
        JuliusMagic.MendPlan plan = JuliusMagic.planMend(entity, target);
        if (plan == null || plan.cost() <= 0) {
            return;
        }
        JuliusMagic.mend(level, entity, target, plan, entity.getRandom().nextLong());
        // The configured cooldown is clamped so that a negative value becomes 0.
        skill.setCoolDown(Math.max(0, cfg().cooldown), mode);
    }
}
