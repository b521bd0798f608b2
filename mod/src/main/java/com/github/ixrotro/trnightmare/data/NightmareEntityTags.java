/*
 * Holds two entity-type tag keys, holy and chaotic, in the trnightmare namespace; their members
 * come from entity_type tag files in data, not from this code.
 */
package com.github.ixrotro.trnightmare.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public class NightmareEntityTags {
    public static final TagKey<EntityType<?>> HOLY = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "holy"));
    public static final TagKey<EntityType<?>> CHAOTIC = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "chaotic"));

    private NightmareEntityTags() {
    }
}
