/*
 * Static-only holder: final with a private constructor, so its protected method is reachable only
 * from this package.
 */
package io.github.ixrotro.legacytensura.handler;

import net.minecraft.world.entity.LivingEntity;

public final class WeaponEPHandler {

    private WeaponEPHandler() {}

    /** Currently does nothing. */
    protected static void entityGetEP(LivingEntity living, LivingEntity target, double totalEP) {
    }
}
