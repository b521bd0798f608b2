// Stand-in for Vampirism's UtilLib: replaces one entity by another at its place.
package de.teamlapen.lib.lib.util;

import net.minecraft.world.entity.LivingEntity;

public final class UtilLib {
    private UtilLib() {}

    public static void replaceEntity(LivingEntity old, LivingEntity replacement) {
        replacement.copyPosition(old);
        old.level().addFreshEntity(replacement);
        old.discard();
    }
}
