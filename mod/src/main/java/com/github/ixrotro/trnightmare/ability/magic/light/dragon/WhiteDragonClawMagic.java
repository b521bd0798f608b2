/*
 * Instant claw strike. A cast time of 0 means the inherited hold logic draws no chant ring, and
 * any release that passes the cooldown, block and energy checks casts at once. cast deals base or
 * mastered damage through the claw helper with a random seed, swings the main hand and sets the
 * cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * White Dragon Claw — an instant claw strike through {@link WhiteDragonMagic#claw},
 * tuned via {@link NightmareWhiteDragonMagicConfig.WhiteDragonClaw}.
 */
public class WhiteDragonClawMagic extends ChantedWhiteDragonMagic {

    public WhiteDragonClawMagic() {
        super("white_dragon_claw");
    }

    private static NightmareWhiteDragonMagicConfig.WhiteDragonClaw cfg() {
        return config().WhiteDragonClaw;
    }

    public int getDefaultCastTime() {
        // Zero means no chant: the heldTicks >= castingTime check on release passes straight away.
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWhiteDragonMagicConfig.WhiteDragonClaw cfg = cfg();
        // A new context and a new seed are made for each strike.
        WhiteDragonMagic.claw(level, cast(instance, entity, mode),
                mastered(instance, entity, cfg.damage, cfg.masteredDamage), entity.getRandom().nextLong());
        entity.swing(InteractionHand.MAIN_HAND, true);
        // The cooldown starts only after the claw has been dealt.
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
