/*
 * Extends a tool tier with a charge modifier and an integer matter tier.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs;

import net.minecraft.world.item.Tier;

public interface IMatterType extends Tier {
    float getChargeModifier();

    int getMatterTier();
}
