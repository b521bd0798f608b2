/*
 * Secretive personality whose development threshold depends only on a stored count of strong
 * erases.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import net.minecraft.world.entity.LivingEntity;

public class SecretiveEgo extends Ego {

    public static final String TAG_STRONG_ERASES = "trnightmare_secretive_strong_erases";

    @Override
    public int developmentThreshold(EgoInstance instance, LivingEntity entity) {
        // A missing key reads as 0. Counts of 0-2 map to 0, 3-5 to 1, 6-9 to 2, 10-14 to 3, and 15
        // or more to 4, so 7 erases give 2.
        int strongErases = instance.getOrCreateTag().getInt(TAG_STRONG_ERASES);
        if (strongErases >= 15) return 4;
        if (strongErases >= 10) return 3;
        if (strongErases >= 6) return 2;
        if (strongErases >= 3) return 1;
        return 0;
    }

}
