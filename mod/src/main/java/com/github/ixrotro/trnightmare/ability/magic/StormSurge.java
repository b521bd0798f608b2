package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Shared runtime scaling for slayer electromancy while a storm is in effect: damage multiplier, area-of-effect
 * multiplier, and extra chain forks. Settings live on {@link NightmareSlayerArtsMagicConfig#LightningStorm}.
 */
public final class StormSurge {

    private StormSurge() {
    }

    private static NightmareSlayerArtsMagicConfig.LightningStorm cfg() {
        return NightmareSlayerArtsMagicConfig.get().LightningStorm;
    }

    /**
     * True when storm surge should apply to {@code who}: the feature is enabled AND it is thundering (or raining, if
     * {@code rainCounts}) — only if {@code needsOpenSky}, also requires open sky above the caster's head.
     */
    public static boolean active(LivingEntity who) {
        NightmareSlayerArtsMagicConfig.LightningStorm cfg = cfg();
        Level level = who.level();
        if (!cfg.enabled || !(level.isThundering() || (cfg.rainCounts && level.isRaining()))) {
            return false;
        }
        if (cfg.needsOpenSky) {
            // Samples the block half a block above eye level. For example, eyes at Y 64.6 check
            // the block at Y 65.
            BlockPos above = BlockPos.containing(who.getX(), who.getEyeY() + 0.5, who.getZ());
            return level.canSeeSky(above);
        }
        return true;
    }

    /** Damage multiplier: {@code damageMultiplier} during a storm (for anyone), else {@code 1.0}. */
    public static float damage(LivingEntity who) {
        // Each getter re-evaluates active(), so values read in one cast can differ if the weather
        // changes between calls. A negative damage multiplier clamps to 0.
        return active(who) ? Math.max(0f, cfg().damageMultiplier) : 1.0f;
    }

    /** Area multiplier: {@code areaMultiplier} during a storm (for anyone), else {@code 1.0}. */
    public static double area(LivingEntity who) {
        // Area is floored at 0.1, so a misconfigured value cannot collapse an effect's radius to
        // zero.
        return active(who) ? Math.max(0.1, cfg().areaMultiplier) : 1.0;
    }

    /** Extra chain forks: {@code extraChainTargets} during a storm (for anyone), else {@code 0}. */
    public static int extraChain(LivingEntity who) {
        // Negative extra chain counts clamp to 0 forks.
        return active(who) ? Math.max(0, cfg().extraChainTargets) : 0;
    }

    /** The tunables. */
    public static NightmareSlayerArtsMagicConfig.LightningStorm settings() {
        return cfg();
    }
}
