/*
 * Holds four entity-type tag keys in the tensura namespace, each built by create from a path.
 * Which types carry a tag is decided by tag data, not by this code.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class TensuraEntityTypeTags {
    private TensuraEntityTypeTags() {
    }

    public static final TagKey<EntityType<?>> NO_SKILL_PLUNDER = create("no_skill_plunder");
    /**
     * The field name drops the max part of the path; the key resolves to
     * tensura:no_max_ep_plunder.
     */
    public static final TagKey<EntityType<?>> NO_EP_PLUNDER = create("no_max_ep_plunder");
    public static final TagKey<EntityType<?>> NO_CHARM = create("no_charm");
    public static final TagKey<EntityType<?>> NO_MIND_CONTROL = create("no_mind_control");

    private static TagKey<EntityType<?>> create(String path) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path));
    }
}
