/*
 * Classifies a damage source for callers. Most checks test its damage type against vanilla damage
 * types or tags, and the projectile check looks at the kind of entity that directly dealt the
 * damage.
 */
package com.github.ixrotro.trnightmare.compat.minecraft;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Compatibility helpers for vanilla damage type checks.
 */
public final class DamageSourceCompat {
    private DamageSourceCompat() {
    }

    public static boolean isMagic(DamageSource source) {
        // Both direct and indirect magic count as magic.
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC);
    }

    public static boolean isExplosion(DamageSource source) {
        return source.is(DamageTypeTags.IS_EXPLOSION);
    }

    public static boolean isFire(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE);
    }

    public static boolean isBypassMagic(DamageSource source) {
        // Bypass here means the type carries the tag for damage that bypasses enchantments.
        return source.is(DamageTypeTags.BYPASSES_ENCHANTMENTS);
    }

    public static boolean isProjectile(DamageSource source) {
        // Decided by the direct entity, not the damage type: a projectile dealing any type counts,
        // and a null direct entity gives false.
        return source.getDirectEntity() instanceof Projectile;
    }

    public static boolean isFall(DamageSource source) {
        return source.is(DamageTypes.FALL);
    }
}
