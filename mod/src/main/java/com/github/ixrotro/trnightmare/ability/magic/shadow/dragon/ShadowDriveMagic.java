package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shadow Drive: toggled shadow aura. While on, ShadowDragonMagic grants dodge chances and speed, and lowers Dragon Force upkeep; drains magicule every second.
 */
public class ShadowDriveMagic extends ShadowDragonToggleMagic {
    public ShadowDriveMagic() {
        super("shadow_drive", "ShadowDriveSeconds");
    }

    private static NightmareShadowDragonMagicConfig.ShadowDrive cfg() {
        return config().ShadowDrive;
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
