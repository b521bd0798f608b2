/*
 * Declares three entity type tag keys in the tensura namespace through a private helper, so
 * "no_mind_control" becomes tensura:no_mind_control in the entity type registry. Which entity
 * types belong to each tag is decided by tag data, not by this code.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * Entity type {@link TagKey}s under the {@code tensura} namespace:
 *
 * <ul>
 *   <li>{@link #NO_SKILL_PLUNDER}</li>
 *   <li>{@link #NO_EP_PLUNDER}</li>
 *   <li>{@link #NO_MIND_CONTROL}</li>
 * </ul>
 */
public final class TensuraEntityTypeTags {
    private TensuraEntityTypeTags() {}

    public static final TagKey<EntityType<?>> NO_SKILL_PLUNDER = create("no_skill_plunder");
    public static final TagKey<EntityType<?>> NO_EP_PLUNDER = create("no_ep_plunder");
    public static final TagKey<EntityType<?>> NO_MIND_CONTROL = create("no_mind_control");

    private static TagKey<EntityType<?>> create(String path) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path));
    }
}
