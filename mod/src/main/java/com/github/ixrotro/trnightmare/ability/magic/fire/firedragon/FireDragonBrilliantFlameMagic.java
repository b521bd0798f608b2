/*
 * A chant whose cast time, cost and cooldown come from the BrilliantFlame config section, keeping
 * the inherited circle size and chant sounds and reporting charge bit 4 while held. Release passes
 * a striker to FireDragonMagic.launchBall, swings the main hand and starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fire Dragon's Brilliant Flame — a chanted attack that launches a fire ball.
 */
public class FireDragonBrilliantFlameMagic extends ChantedFireDragonMagic {
    public FireDragonBrilliantFlameMagic() {
        super("fire_dragon_brilliant_flame");
    }

    private static NightmareFireDragonMagicConfig.BrilliantFlame cfg() {
        return config().BrilliantFlame;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    protected double baseCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected int chargeBit() {
        // Bit 4, distinct from the lotus chant's 8.
        return 4;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        FireDragonMagic.launchBall(level, striker(instance, entity, mode));
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
