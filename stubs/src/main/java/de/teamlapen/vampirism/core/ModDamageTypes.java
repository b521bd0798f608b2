// Stand-in for Vampirism's ModDamageTypes: its damage type keys.
package de.teamlapen.vampirism.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypes {
    public static final ResourceKey<DamageType> SUN_DAMAGE = key("sun_damage");
    public static final ResourceKey<DamageType> VAMPIRE_ON_FIRE = key("vampire_on_fire");
    public static final ResourceKey<DamageType> VAMPIRE_IN_FIRE = key("vampire_in_fire");

    private ModDamageTypes() {}

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("vampirism", name)); }
}
