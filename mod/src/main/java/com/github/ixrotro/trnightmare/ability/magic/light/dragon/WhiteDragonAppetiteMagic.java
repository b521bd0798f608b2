package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Appetite — a passive White Dragon magic that cannot be held or cast; it applies
 * {@link WhiteDragonMagic#appetite} periodically to its holder.
 */
public class WhiteDragonAppetiteMagic extends AbstractWhiteDragonMagic implements EveryTickSkill {

    public WhiteDragonAppetiteMagic() {
        super("white_dragon_appetite");
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Holding never starts anything, so this magic is never chanted or cast.
        return false;
    }

    /** Applies the appetite once every 20 ticks. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // This runs server side only, once per 20 ticks of the holder's own tick count, with
        // amount 1.0.
        if (!entity.level().isClientSide() && entity.tickCount % 20 == 0) {
            WhiteDragonMagic.appetite(entity, 1.0);
        }
    }

    /**
     * tickEveryTick has no player check, so for non-players this adds to that amount rather than
     * replacing it.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player holders get the appetite here, with a larger amount
        if (!entity.level().isClientSide() && !(entity instanceof ServerPlayer)) {
            WhiteDragonMagic.appetite(entity, 5.0);
        }
    }
}
