/*
 * A zero-cast-time chanted skill whose start gate and cast both look up a target within the
 * configured reach.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * SKY DRAGON CLAW — an instant wind claw at the creature you look at. It only starts when a
 * target is within reach; otherwise the cast fails.
 */
public class SkyDragonClawMagic extends ChantedSkyDragonMagic
{
    public SkyDragonClawMagic()
    {
        super("sky_dragon_claw");
    }

    private static NightmareSkyDragonMagicConfig.Claw cfg()
    {
        return config().Claw;
    }

    /**
     * With cast time 0, the inherited chant visuals and charge aura never run, and a release after
     * any hold length passes the held-ticks check.
     */
    public int getDefaultCastTime() { return 0; }
    @Override public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity caster, int mode)
    {
        return DragonSlayerKit.lookTarget(caster, cfg().reach) != null;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode)
    {
        // The target is looked up again because it may have moved between the gate and the
        // release. If it is now null, nothing fires and no cooldown is set.
        LivingEntity target = DragonSlayerKit.lookTarget(caster, cfg().reach);
        if (target == null) return;
        SkyDragonMagic.claw(level, striker(instance, caster, mode), target);
        caster.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
