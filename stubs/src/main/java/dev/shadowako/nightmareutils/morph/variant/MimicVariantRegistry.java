// Stand-in for nightmareutils' MimicVariantRegistry: an entity's variant index, kept in its persistent data.
package dev.shadowako.nightmareutils.morph.variant;

import net.minecraft.world.entity.LivingEntity;

public final class MimicVariantRegistry {
    public static final String KEY = "nightmareutils_variant";

    private MimicVariantRegistry() {}

    public static int readVariantIndex(LivingEntity entity) {
        return entity.getPersistentData().contains(KEY) ? entity.getPersistentData().getInt(KEY) : -1;
    }

    public static void apply(LivingEntity entity, int variant) {
        if (variant < 0) entity.getPersistentData().remove(KEY); else entity.getPersistentData().putInt(KEY, variant);
    }
}
