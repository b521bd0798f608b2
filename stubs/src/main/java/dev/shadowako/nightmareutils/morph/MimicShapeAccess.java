// Stand-in for nightmareutils' MimicShapeAccess: an entity that can wear another entity's shape.
package dev.shadowako.nightmareutils.morph;

import net.minecraft.world.entity.LivingEntity;

public interface MimicShapeAccess {
    LivingEntity nightmareutils$getMimicShape();
    int nightmareutils$getMimicShapeVariant();
    void nightmareutils$setMimicShape(LivingEntity shape, int variant);
    void nightmareutils$applyMimicShape(LivingEntity shape, int variant);
}
