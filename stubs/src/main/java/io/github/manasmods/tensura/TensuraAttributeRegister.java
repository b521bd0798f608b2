// Stand-in for Tensura's TensuraAttributeRegister: registers ranged attributes into the attribute registry.
package io.github.manasmods.tensura;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Registers a ranged attribute straight into the built-in attribute registry and returns its
 * holder.
 */
public final class TensuraAttributeRegister {
    private TensuraAttributeRegister() {}

    public static Holder<Attribute> registerGenericAttribute(String namespace, String path, String descriptionId, double defaultValue, double min, double max,
                                                             boolean syncable, Attribute.Sentiment sentiment) {
        Attribute attribute = new RangedAttribute(descriptionId, defaultValue, min, max).setSyncable(syncable).setSentiment(sentiment);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath(namespace, path), attribute);
    }
}
