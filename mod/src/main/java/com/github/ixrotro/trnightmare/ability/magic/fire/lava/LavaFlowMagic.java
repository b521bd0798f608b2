/*
 * Defines a chanted lava magic whose cast runs only after ChantedLavaMagic's release checks pass.
 * It starts a lava flow from the caster rather than at an aim point, seeds it from the caster's
 * random source, then puts the used mode on cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.lava;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLavaMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lava Flow. After the chant, starts a flow of lava from the caster.
 */
public class LavaFlowMagic extends ChantedLavaMagic {

    public LavaFlowMagic() {
        super("lava_flow");
    }

    private static NightmareLavaMagicConfig.LavaFlow cfg() {
        return config().LavaFlow;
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
        return 2.2F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // A new seed is drawn on each cast, so consecutive flows need not repeat the same pattern.
        LavaMagic.startFlow(level, this.striker(instance, caster, mode), caster.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
