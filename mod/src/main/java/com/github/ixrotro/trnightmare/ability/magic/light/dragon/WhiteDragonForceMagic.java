package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;

import net.minecraft.world.entity.LivingEntity;

/**
 * White Dragon Force: toggled dragon-force state multiplying white dragon slayer damage and marking targets (see WhiteDragonMagic.forceOn); drains magicule every second.
 */
public class WhiteDragonForceMagic extends WhiteDragonToggleMagic {
    public WhiteDragonForceMagic() {
        super("white_dragon_force", "WhiteDragonForceSeconds");
    }

    private static NightmareWhiteDragonMagicConfig.WhiteDragonForce cfg() {
        return config().WhiteDragonForce;
    }

    @Override
    protected double activationCost(LivingEntity entity) {
        return cfg().activationCost;
    }

    @Override
    protected double drainPerSecond(LivingEntity entity) {
        return cfg().magiculePerSecond;
    }

    @Override
    protected int masteryIntervalSeconds() {
        return Math.max(1, cfg().masteryIntervalSeconds);
    }
}
