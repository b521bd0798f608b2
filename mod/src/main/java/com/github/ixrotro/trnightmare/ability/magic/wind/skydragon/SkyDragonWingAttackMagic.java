/*
 * Casts the wing attack once the parent class calls cast: it starts the wing sweep from the
 * striker chosen for the instance and mode, swings both hands, and sets the configured cooldown
 * for that mode.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Chanted wing attack: starts the wind sweep and swings both hands.
 */
public class SkyDragonWingAttackMagic extends ChantedSkyDragonMagic {

    public SkyDragonWingAttackMagic() {
        super("sky_dragon_wing_attack");
    }

    private static NightmareSkyDragonMagicConfig.WingAttack cfg() {
        return config().WingAttack;
    }

    public int getDefaultCastTime() { return 0; }

    @Override
    public double getMagiculeCost(LivingEntity performer, ManasSkillInstance instance, int mode) {
        // Flat cost from config; performer, instance and mode do not change it.
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity performer, int mode) {
        SkyDragonMagic.startWing(level, striker(instance, performer, mode));
        // Swing both hands.
        performer.swing(InteractionHand.MAIN_HAND, true);
        performer.swing(InteractionHand.OFF_HAND, true);
        // The cooldown is set per mode, so other modes of the same instance keep their own
        // cooldowns.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
