package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * SKY DRAGON CRUSHING FANG — an instant two-handed wind strike. It is aimed at the creature
 * you look at if one is within reach; otherwise it fires without a target.
 */
public class SkyDragonCrushingFangMagic extends ChantedSkyDragonMagic
{
    public SkyDragonCrushingFangMagic()
    {
        super("sky_dragon_crushing_fang");
    }

    private static NightmareSkyDragonMagicConfig.CrushingFang cfg()
    {
        return config().CrushingFang;
    }

    /**
     * With cast time 0 there is no chant; it fires on release.
     */
    public int getDefaultCastTime() { return 0; }
    @Override public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode)
    {
        // The target may be null; there is no canStart override, so the strike is still sent to
        // fang and to the cooldown.
        LivingEntity target = DragonSlayerKit.lookTarget(caster, cfg().reach);
        SkyDragonMagic.fang(level, striker(instance, caster, mode), target);
        caster.swing(InteractionHand.MAIN_HAND, true);
        // Both hands swing to show the two-handed strike.
        caster.swing(InteractionHand.OFF_HAND, true);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
