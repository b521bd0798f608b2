// Stand-in for Tensura's TensuraCustomData: keys of Tensura's data-driven registries.
package io.github.manasmods.tensura.registry.data;

import io.github.manasmods.tensura.data.existence.gear.GearExistenceData;
import io.github.manasmods.tensura.data.recipe.KilnMoltenMaterial;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class TensuraCustomData {
    public static final ResourceKey<Registry<GearExistenceData>> GEAR_EXISTENCE = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("tensura", "gear_existence"));
    public static final ResourceKey<Registry<KilnMoltenMaterial>> KILN_MOLTEN = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("tensura", "kiln_molten"));
    /** Entity existence entries; the mod's data provider fills it through a DamageType bootstrap. */
    public static final ResourceKey<Registry<DamageType>> ENTITY_EXISTENCE = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("tensura", "entity_existence"));

    private TensuraCustomData() {}
}
