/*
 * Shadow Dragon's Crash is a chanted skill. While the key is held, the base class draws a 1.5-size
 * dark circle and checks that a foe is aimed at within the configured range. On release it aims
 * again and hands that foe to ShadowDragonMagic.startCrash, with main and splash damage chosen by
 * mastery. The cooldown is set after every crash that finds a victim.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Shadow Dragon's Crash — strikes the aimed-at foe with a main hit plus splash damage. */
public class ShadowDragonCrashMagic extends ChantedShadowDragonMagic {
    public ShadowDragonCrashMagic() {
        super("shadow_dragon_crash");
    }

    private static NightmareShadowDragonMagicConfig.ShadowDragonCrash cfg() {
        return config().ShadowDragonCrash;
    }

    /**
     * A negative castTicks in the config is clamped to zero, so -5 gives 0.
     */
    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity user, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.5F;
    }

    @Override
    protected boolean canStart(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode, boolean chanting) {
        // On the first held tick, chanting is castTime > 0. On release it is always true, so the
        // no-target hint and fail sound reach the player on release even when the cast time is
        // zero.
        if (WoodMagic.aimTarget(user, this.cfg().range) == null) {
            if (chanting) {
                fail(user, "trnightmare.magic.shadow_dragon_crash.no_target");
            }
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        NightmareShadowDragonMagicConfig.ShadowDragonCrash cfg = this.cfg();
        // The victim is looked up again because the gate only answers yes or no. If no one is
        // found, the method returns without a cooldown, while the release gate still adds the
        // mastery point.
        LivingEntity victim = WoodMagic.aimTarget(user, cfg.range);
        if (victim == null) {
            return;
        }
        ShadowDragonMagic.startCrash(level, this.cast(instance, user, mode), victim,
                mastered(instance, user, cfg.damage, cfg.masteredDamage),
                mastered(instance, user, cfg.splashDamage, cfg.masteredSplashDamage), user.getRandom().nextLong());
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
