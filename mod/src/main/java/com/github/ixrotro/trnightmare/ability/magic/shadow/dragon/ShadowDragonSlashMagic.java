/*
 * Shadow Dragon's Slash fires on release with no chant, since its cast time is fixed at zero. The
 * gate checks three things in order: the shadow step is not blocked, a foe is aimed at within
 * range, and ShadowDragonMagic.slashSpot finds room beside that foe. Release aims again and runs
 * ShadowDragonMagic.slash, setting the cooldown only when slash returns true.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.ShadowMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shadow Dragon's Slash — shadow-steps to the aimed-at foe and cuts it; needs an unblocked step and room beside
 * the target.
 */
public class ShadowDragonSlashMagic extends ChantedShadowDragonMagic {
    public ShadowDragonSlashMagic() {
        super("shadow_dragon_slash");
    }

    private static NightmareShadowDragonMagicConfig.ShadowDragonSlash cfg() {
        return config().ShadowDragonSlash;
    }

    /**
     * This is fixed at zero, unlike the chanted skills, which read castTicks from their config.
     */
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity user, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected boolean canStart(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode, boolean chanting) {
        // Only the first failing check is reported. When the casting time is zero, onHeld passes
        // chanting as false, so these hints appear only on release, where chanting is always true.
        if (ShadowMagic.stepBlocked(user)) {
            if (chanting) {
                fail(user, "trnightmare.magic.shadow_dragon_slash.blocked");
            }
            return false;
        }
        LivingEntity target = WoodMagic.aimTarget(user, this.cfg().range);
        if (target == null) {
            if (chanting) {
                fail(user, "trnightmare.magic.shadow_dragon_slash.no_target");
            }
            return false;
        }
        if (ShadowDragonMagic.slashSpot(level, user, target) == null) {
            if (chanting) {
                fail(user, "trnightmare.magic.shadow_dragon_slash.no_room");
            }
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        NightmareShadowDragonMagicConfig.ShadowDragonSlash cfg = this.cfg();
        // A null target short-circuits before slash is called. A false result from slash leaves
        // the skill off cooldown, but the release gate still adds the mastery point.
        LivingEntity target = WoodMagic.aimTarget(user, cfg.range);
        if (target != null && ShadowDragonMagic.slash(level, this.cast(instance, user, mode), target,
                mastered(instance, user, cfg.damage, cfg.masteredDamage), user.getRandom().nextLong())) {
            instance.setCoolDown(cfg.cooldown, mode);
        }
    }
}
