/*
 * A chanted skill that reports a default cast time of 0 and keeps the inherited charge bit 0, so
 * it reports no charge while held. Cost, reach and cooldown come from the IronFist config section.
 * cast asks DragonSlayerKit.lookTarget for the target within the configured reach and hands it
 * with a striker to FireDragonMagic.punch, then swings and starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fire Dragon's Iron Fist. An instant flame punch at whatever the caster is looking at
 * within reach.
 */
public class FireDragonIronFistMagic extends ChantedFireDragonMagic {
    public FireDragonIronFistMagic() {
        super("fire_dragon_iron_fist");
    }

    private static NightmareFireDragonMagicConfig.IronFist cfg() {
        return config().IronFist;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    protected double baseCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The target is resolved at release, so it follows where the caster is looking at that
        // moment.
        FireDragonMagic.punch(level, striker(instance, entity, mode),
                DragonSlayerKit.lookTarget(entity, cfg().reach));
        entity.swing(InteractionHand.MAIN_HAND, true);
        // The cooldown is set only after the punch, so a release that fails the base checks starts
        // none.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
