/*
 * Prison needs an aimed enemy within the configured range. If there is none, canCast refuses and
 * shows the no-target message. Otherwise cast imprisons the target with earth-elemental shatter
 * damage scaled by mastery, then sets the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.crystal;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareCrystalMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Prison - a crystal cage around the aimed enemy, which shatters for damage.
 */
public class CrystalPrisonMagic extends ChantedCrystalMagic {

    public CrystalPrisonMagic() {
        super("crystal_prison");
    }

    private static NightmareCrystalMagicConfig.CrystalPrison cfg() {
        return config().CrystalPrison;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.6F;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // fail plays the fail sound and, for players, shows the red no_target message. Returning
        // false stops onRelease before the energy check and the cast.
        if (CrystalMagic.aimedEnemy(entity, cfg().range) == null) {
            ChantedCrystalMagic.fail(entity, "trnightmare.magic.crystal_prison.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareCrystalMagicConfig.CrystalPrison cfg = cfg();
        // The target is looked up again here rather than carried over from canCast. If none is
        // found now, cast returns without setting a cooldown.
        LivingEntity target = CrystalMagic.aimedEnemy(entity, cfg.range);
        if (target == null) {
            return;
        }
        CrystalMagic.imprison(level, entity, target, crystalSource(instance, entity, mode),
                scaled(instance, entity, cfg.shatterDamage), entity.getRandom().nextLong());
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
