package com.github.ixrotro.trnightmare.util.damage;

import net.minecraft.world.damagesource.DamageSource;

/**
 * Duck interface for extra damage source flags. The defaults throw because the
 * real implementation is supplied on {@link DamageSource} elsewhere.
 */
public interface NightmareDamageSource {

    /**
     * Flags the source as mystic.
     */
    default DamageSource nightmare$setMystic() {
        // Every default throws until the type overrides it, so a missing override fails on first
        // use instead of reporting an unflagged source.
        throw new AssertionError();
    }

    /**
     * Whether the source has been flagged mystic.
     */
    default boolean nightmare$isMystic() {
        throw new AssertionError();
    }

    /**
     * Flags the source as memory damage.
     */
    default DamageSource nightmare$setMemory() {
        throw new AssertionError();
    }

    /**
     * Whether the source has been flagged as memory damage.
     */
    default boolean nightmare$isMemory() {
        throw new AssertionError();
    }
}
