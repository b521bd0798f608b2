// Stand-in for Minecraft's EntityTypeTags: the EntityType tags this mod checks.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class EntityTypeTags {
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> AQUATIC = create("aquatic");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> UNDEAD = create("undead");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> FALL_DAMAGE_IMMUNE = create("fall_damage_immune");
    private static TagKey<net.minecraft.world.entity.EntityType<?>> create(String id) { return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id)); }
}
