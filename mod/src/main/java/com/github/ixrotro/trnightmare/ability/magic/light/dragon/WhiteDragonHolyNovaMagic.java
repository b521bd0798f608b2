/*
 * Holy nova aimed at one creature. canStart looks for a living target within the configured reach
 * along the caster's aim. The inherited hold logic calls it when the chant starts and again on
 * release, so the chant is refused when nothing is aimed at. cast then finds the target again and
 * strikes it with base or mastered damage.
 */
package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * White Dragon Holy Nova — needs a foe looked at within reach and strikes it
 * through {@link WhiteDragonMagic#nova}.
 */
public class WhiteDragonHolyNovaMagic extends ChantedWhiteDragonMagic {

    public WhiteDragonHolyNovaMagic() {
        super("white_dragon_holy_nova");
    }

    private static NightmareWhiteDragonMagicConfig.HolyNova cfg() {
        return config().HolyNova;
    }

    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        // A smaller ring than the default 2.0.
        return 1.2F;
    }

    @Override
    protected boolean canStart(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode, boolean report) {
        // This uses the wood magic aim helper, so targeting works the same way as that spell.
        LivingEntity target = WoodMagic.aimTarget(entity, cfg().reach);
        if (target == null) {
            // report is false only at chant start when the cast time is 0, which keeps the hint
            // from showing twice for an instant cast.
            if (report) fail(entity, "trnightmare.magic.white_dragon_holy_nova.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWhiteDragonMagicConfig.HolyNova cfg = cfg();
        // The target is looked up again here rather than carried over from canStart.
        LivingEntity target = WoodMagic.aimTarget(entity, cfg.reach);
        // If no target is found, this returns before the cooldown is set, so no cooldown is spent.
        if (target == null) return;

        WhiteDragonMagic.nova(level, cast(instance, entity, mode), target,
                mastered(instance, entity, cfg.damage, cfg.masteredDamage), entity.getRandom().nextLong());
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
