/*
 * Completing the chant calls CrystalMagic.raiseWall with a fresh random seed and then sets the
 * configured cooldown. The cast time and magicule cost come straight from the CrystalPillar config
 * section; the cost does not depend on the entity or the mode.
 */
package com.github.ixrotro.trnightmare.ability.magic.crystal;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareCrystalMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Pillar - raises a crystal wall.
 */
public class CrystalPillarMagic extends ChantedCrystalMagic {

    public CrystalPillarMagic() {
        super("crystal_pillar");
    }

    private static NightmareCrystalMagicConfig.CrystalPillar cfg() {
        return config().CrystalPillar;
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
        return 1.8F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The seed comes from the caster's random source, so each cast gets its own seed.
        CrystalMagic.raiseWall(level, entity, entity.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
