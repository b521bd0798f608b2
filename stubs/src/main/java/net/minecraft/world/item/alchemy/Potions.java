// Stand-in for Minecraft's Potions: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Potions {
    public static final Holder<Potion> WATER = reg("water", new Potion("water")), AWKWARD = reg("awkward", new Potion("awkward")), MUNDANE = reg("mundane", new Potion("mundane"));
    private static Holder<Potion> reg(String n, Potion p) { return Holder.direct(p); }
}
