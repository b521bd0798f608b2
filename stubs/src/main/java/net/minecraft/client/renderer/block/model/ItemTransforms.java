// Stand-in for Minecraft's ItemTransforms: a model's transform per display context.
package net.minecraft.client.renderer.block.model;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(Map.of());
    private final Map<ItemDisplayContext, ItemTransform> transforms;
    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) { this.transforms = transforms.isEmpty() ? Map.of() : new EnumMap<>(transforms); }
    public ItemTransform getTransform(ItemDisplayContext ctx) { return transforms.getOrDefault(ctx, ItemTransform.NO_TRANSFORM); }
}
