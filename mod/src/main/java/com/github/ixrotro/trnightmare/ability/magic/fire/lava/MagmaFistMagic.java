/*
 * Defines a chanted lava magic. Once ChantedLavaMagic lets the release through, it fires a lava
 * fist from the caster, using a striker whose damage carries the mastery multiplier, then sets the
 * configured cooldown on that mode.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.lava;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLavaMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Magma Fist. After the chant, fires a fist of lava.
 */
public class MagmaFistMagic extends ChantedLavaMagic {

    public MagmaFistMagic() {
        super("magma_fist");
    }

    private static NightmareLavaMagicConfig.MagmaFist cfg() {
        return config().MagmaFist;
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
        // The smallest chant circle among these lava magics, below the 2.0 default.
        return 1.3F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        LavaMagic.fireFist(level, this.striker(instance, caster, mode), caster.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
