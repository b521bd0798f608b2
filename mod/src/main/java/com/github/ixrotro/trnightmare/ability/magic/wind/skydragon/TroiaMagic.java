/*
 * Casts Troia once the parent class calls cast: the caster's support target is resolved through
 * SkyDragonMagic.supportTarget and passed with the caster to SkyDragonMagic.troia, then the caster
 * swings the main hand and the per-mode cooldown is set.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Chanted Troia: applied to the caster's support target.
 */
public class TroiaMagic extends ChantedSkyDragonMagic {

    public TroiaMagic() {
        super("troia");
    }

    private static NightmareSkyDragonMagicConfig.Troia cfg() {
        return config().Troia;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity performer, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity performer, int mode) {
        // The target is looked up when cast runs, so whoever is the support target at that moment
        // receives it.
        SkyDragonMagic.troia(level, performer, SkyDragonMagic.supportTarget(performer));
        performer.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
