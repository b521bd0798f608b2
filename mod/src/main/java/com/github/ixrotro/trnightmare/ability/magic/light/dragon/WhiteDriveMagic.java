package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;

import net.minecraft.world.entity.LivingEntity;

/**
 * White Drive: toggled holy aura raising white dragon slayer damage and speed (see WhiteDragonMagic.driveOn); drains magicule every second.
 */
public class WhiteDriveMagic extends WhiteDragonToggleMagic {
    public WhiteDriveMagic() {
        super("white_drive", "WhiteDriveSeconds");
    }

    private static NightmareWhiteDragonMagicConfig.WhiteDrive cfg() {
        return config().WhiteDrive;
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
