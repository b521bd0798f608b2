/*
 * Derives the development threshold from a count of strong erases stored in the instance tag,
 * which this class only reads.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import net.minecraft.world.entity.LivingEntity;

public class SecretiveEgo extends Ego {
    public static final String TAG_STRONG_ERASES = "trnightmare_secretive_strong_erases";

    @Override
    public int developmentThreshold(EgoInstance instance, LivingEntity entity) {
        final int strongErases = instance.getOrCreateTag().getInt(TAG_STRONG_ERASES);
        // The steps are 0–2 → 0, 3–5 → 1, 6–9 → 2, 10–14 → 3 and 15 or more → 4, and a missing tag
        // reads as 0.
        if (strongErases >= 15) return 4;
        if (strongErases >= 10) return 3;
        if (strongErases >= 6) return 2;
        if (strongErases >= 3) return 1;
        return 0;
    }
}
