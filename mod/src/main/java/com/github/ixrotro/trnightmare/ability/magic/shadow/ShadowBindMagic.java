/*
 * On release, binds the living entity the caster aims at within the configured range, passing a
 * Hit that carries the caster's mastery damage scale and a seed from the caster's random. canCast
 * stops the release with the no_target message and the cast-fail sound when nothing is aimed at,
 * which happens before onRelease checks energy. cast then looks the target up again and sets the
 * cooldown for this mode after binding.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Binds the foe the caster aims at in shadow. Fails without a target in range. */
public class ShadowBindMagic extends ChantedShadowMagic {
    public ShadowBindMagic() {
        super("shadow_bind");
    }

    private static NightmareShadowMagicConfig.ShadowBind cfg() {
        return config().ShadowBind;
    }

    /**
     * A negative configured castTicks is clamped to 0.
     */
    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    /**
     * A flat cost from config, the same for every entity and mode; the chant circle is also given
     * this value.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.8f;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        if (WoodMagic.aimTarget(caster, cfg().range) == null) {
            fail(caster, "trnightmare.magic.shadow_bind.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        var target = WoodMagic.aimTarget(caster, cfg().range);
        // Only reached if the same lookup just succeeded in canCast, so this guard should rarely
        // return.
        if (target == null) return;
        ShadowMagic.bind(level, hit(instance, caster, mode), target, caster.getRandom().nextLong());
        // The cooldown is set whatever bind does with the target.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
