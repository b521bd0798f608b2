/*
 * Defines a zero-cast-time fire dragon magic. It starts the wing whips through FireDragonMagic,
 * swings the caster's main arm, then cools down the used mode. Cost and cooldown come from the
 * WingAttack config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fire Dragon's Wing Attack. Starts the fire dragon's wing whips on release.
 * Not chanted.
 */
public class FireDragonWingAttackMagic extends ChantedFireDragonMagic {

    public FireDragonWingAttackMagic() {
        super("fire_dragon_wing_attack");
    }

    private static NightmareFireDragonMagicConfig.WingAttack cfg() {
        return config().WingAttack;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    protected double baseCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        FireDragonMagic.startWhips(level, striker(instance, caster, mode));
        // A visible arm swing accompanies the whips.
        caster.swing(InteractionHand.MAIN_HAND, true);
        // The cooldown is set only after the whips have started and the swing has played, and it
        // is keyed to the same mode the striker was built for.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
