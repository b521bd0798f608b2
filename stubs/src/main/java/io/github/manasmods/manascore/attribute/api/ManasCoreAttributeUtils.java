// Stand-in for ManasCore's attribute helpers.
package io.github.manasmods.manascore.attribute.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ManasCoreAttributeUtils {
    private ManasCoreAttributeUtils() {}

    public static float getAttackDamage(LivingEntity entity) { return (float) entity.getAttributeValue(Attributes.ATTACK_DAMAGE); }
}
