/*
 * Supplies the numbers that ShadowDragonToggleMagic needs for the dragon-force toggle: its
 * activation cost, its per-second magicule drain and its mastery interval. Each is read from the
 * ShadowDragonForce section of the config when it is called.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shadow Dragon Force: toggled dragon-force state multiplying shadow dragon slayer damage (see ShadowDragonMagic.forceOn); drains magicule every second.
 */
public class ShadowDragonForceMagic extends ShadowDragonToggleMagic {
    public ShadowDragonForceMagic() {
        super("shadow_dragon_force", "ShadowDragonForceSeconds");
    }

    private static NightmareShadowDragonMagicConfig.ShadowDragonForce cfg() {
        return config().ShadowDragonForce;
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
        // Clamped to at least 1 so the interval never reaches zero. A configured 0 or -5 becomes 1
        // second.
        return Math.max(1, cfg().masteryIntervalSeconds);
    }
}
