// Stand-in for Tensura's ISpiritual: a spiritual being (no physical body) whose stats can be raised to another's.
package io.github.manasmods.tensura.entity.template.subclass;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public interface ISpiritual {
    /** Raises each base value in {@code target} to the supplier's value where that is higher. */
    default void applyHigherStats(AttributeMap target, AttributeSupplier source) {
        for (var attribute : source.attributes()) {
            AttributeInstance instance = target.getInstance(attribute);
            if (instance != null && source.getBaseValue(attribute) > instance.getBaseValue()) instance.setBaseValue(source.getBaseValue(attribute));
        }
    }
}
