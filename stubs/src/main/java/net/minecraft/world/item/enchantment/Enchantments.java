// Stand-in for Minecraft's Enchantments: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune"), SILK_TOUCH = key("silk_touch"), LOOTING = key("looting"), SHARPNESS = key("sharpness"),
        UNBREAKING = key("unbreaking"), MENDING = key("mending"), PROTECTION = key("protection"), EFFICIENCY = key("efficiency"), POWER = key("power"), INFINITY = key("infinity");
    private static ResourceKey<Enchantment> key(String n) { return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(n)); }
}
