/*
 * Reports no effects for abnormal-condition immunity: the list is always empty, and the check
 * answers false for any effect, null included.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

public final class TensuraResistCompat {
    private TensuraResistCompat() {}

    public static List<Holder<MobEffect>> abnormalConditionImmuneHolders() {
        return List.of();
    }

    public static boolean isAbnormalImmunityEffect(MobEffect effect) {
        return false;
    }
}
